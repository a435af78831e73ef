/*
 * Rows of the chat: one a message, in the plainest form its content type needs. It keeps the very
 * list it is given, the chat screen's, so both see the same messages. The player's messages stand
 * at the end of the row, everyone else's at the start; a player's message shows while it is sent
 * or when it failed. A rating request opens the chat's rating dialog; a form request's url is routed
 * by the chat, for result with the request code the chat gave. Addresses in a text, web and bare
 * aics:// ones, are links that the chat routes with that request code.
 */
package com.t4f.aics.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.t4f.aics.bean.Message;
import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ResourceUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class MessageListAdapter extends BaseAdapter {
    private static final Pattern AICS_URL = Pattern.compile("aics://\\S+");
    private final Activity activity;
    private List<Message> messages;
    private final int requestCode;

    public MessageListAdapter(Activity activity, List<Message> messages, int requestCode) {
        this.activity = activity;
        this.messages = messages;
        this.requestCode = requestCode;
    }

    public void setData(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Older messages go before the rest.
     */
    public void addHistoryData(List<Message> history) {
        messages.addAll(0, history);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private <T extends View> T find(View row, String name) {
        return row.findViewById(ResourceUtil.getId(activity, name));
    }

    private String string(String name) {
        return ResourceUtil.getString(activity, name);
    }

    /**
     * Each address in the text gets one link, which goes through the chat's handleUrlAction.
     */
    private CharSequence linked(String value) {
        SpannableString linked = new SpannableString(value != null ? value : "");
        Linkify.addLinks(linked, Linkify.WEB_URLS);
        Linkify.addLinks(linked, AICS_URL, "aics://");
        for (URLSpan urlSpan : linked.getSpans(0, linked.length(), URLSpan.class)) {
            ((IMActivity) activity).setLinkClickable(linked, urlSpan, requestCode);
        }
        return linked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity)
                .inflate(ResourceUtil.getLayout(activity, "t4f_aics_item_message"), parent, false);
        Message message = getItem(position);
        Message.OriginalMessageContent content = message.getMessageContent();
        boolean fromPlayer = message.getMessageSource() == Message.MessageSource.PLAYER
                || message.getMessageSource() == Message.MessageSource.EXTRA;
        ((LinearLayout) row).setGravity(fromPlayer ? Gravity.END : Gravity.START);
        LinearLayout bubble = find(row, "t4f_aics_message_bubble");
        bubble.setBackgroundColor(Color.parseColor(fromPlayer ? "#DCEBD5" : "#F0F0F0"));
        bubble.setOnClickListener(null);
        bubble.setClickable(false);
        TextView text = find(row, "t4f_aics_message_text");
        ImageView media = find(row, "t4f_aics_message_media");
        media.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        text.setMovementMethod(null);

        switch (message.getContentType()) {
            case PIC:
            case VIDEO: {
                Message.OriginalMessageContent.Files file = content.getFiles().get(0);
                // Before the upload the local file is shown, after it the thumbnail.
                Object source = !TextUtils.isEmpty(file.getLocalUrl()) ? new File(file.getLocalUrl()) : file.getThumbnailUrl();
                media.setVisibility(View.VISIBLE);
                Glide.with(activity).load(source).into(media);
                text.setText(file.getName());
                break;
            }
            case RATING_REQUEST:
                text.setText(string("t4f_aics_go_to_evaluate"));
                bubble.setOnClickListener(v -> ((IMActivity) activity).showBottomDialog(message));
                break;
            case RATING_SCORE: {
                Message.OriginalMessageContent.Rating rating = content != null ? content.getRating()
                        : message.getMessageReceiptBean() != null ? message.getMessageReceiptBean().getRating() : null;
                int score = rating != null ? rating.getRatingScore() : 0;
                text.setText(String.format(string("t4f_aics_rating_score"), score));
                break;
            }
            case FORM_REQUEST:
                text.setText(string(message.isFormCommitted() ? "t4f_aics_form_committed" : "t4f_aics_fill_form"));
                bubble.setOnClickListener(v -> ((IMActivity) activity).handleUrlAction(content.getContent(),
                        message.getMessageId(), message.isFormCommitted(), requestCode));
                break;
            case FORM: {
                Message.OriginalMessageContent.FormDetail detail = content != null ? content.getFormDetail() : null;
                text.setText(detail != null ? detail.getTitle() + "\n" + detail.getFormReplyContent() : "");
                break;
            }
            default:
                text.setText(content != null ? linked(content.getContent()) : "");
                text.setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }

        TextView status = find(row, "t4f_aics_message_status");
        Message.MessageSendStatus sendStatus = message.getSendStatus();
        status.setVisibility(sendStatus == Message.MessageSendStatus.SENDING
                || sendStatus == Message.MessageSendStatus.FAILED ? View.VISIBLE : View.GONE);
        status.setText(string(sendStatus == Message.MessageSendStatus.FAILED ? "t4f_aics_send_failed" : "t4f_aics_sending"));
        return row;
    }
}
