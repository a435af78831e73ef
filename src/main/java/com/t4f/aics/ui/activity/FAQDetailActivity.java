/*
 * Shows one FAQ article. initView installs a message listener, then initData makes sure the server
 * address is known and the shared WebSocket service is started (BaseActivity.connectWebSocket)
 * before the article is fetched by the id in the launching url. The article's HTML is turned into
 * spans on a pool thread, each link gets a click handler that goes through handleUrlAction, and
 * the text is set on the UI thread.
 * While this screen is open, incoming chat messages and withdrawals update
 * ConstantUtil.tmpStashMessageList. Back stops the service if this screen started it and finishes
 * with RESULT_OK.
 */
package com.t4f.aics.ui.activity;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.t4f.aics.bean.FAQDetailBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.thirdtool.htmlspanner.HtmlSpanner;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ThreadPoolUtils;

public class FAQDetailActivity extends BaseActivity{
    private TextView richTextView;
    /**
     * Empty result Intent returned with RESULT_OK when leaving.
     */
    private final Intent callbackData = new Intent();
    @Override
    protected void initView() {
        // Registered before loading, so messages that arrive during the fetch are already stashed.
        initGetMessageListener();

        this.richTextView = findViewById("t4f_aics_faqdetail_richtext");
        // LinkMovementMethod is what makes the ClickableSpans added later respond to taps.
        richTextView.setMovementMethod(LinkMovementMethod.getInstance());
        initData();
    }

    private void initGetMessageListener() {
        // Replaces the single global listener. Chat messages are appended, and a withdrawal
        // removes the first stashed message with the same id. The loop breaks right after remove,
        // so the for-each iterator is not used again on the changed list.
        ConstantUtil.getMessageListener = message -> {
            if (message.getMessageType() == Message.MessageType.CHAT_WITHDRAW) {
                for (Message msg : ConstantUtil.tmpStashMessageList) {
                    if (msg.getMessageId().equals(message.getMessageId())) {
                        ConstantUtil.tmpStashMessageList.remove(msg);
                        break;
                    }
                }
            }else if (message.getMessageType() == Message.MessageType.CHAT) {
                ConstantUtil.tmpStashMessageList.add(message);
            }
        };

    }

    private void initData() {
        // The server address is fetched when missing, and the shared service started, before the
        // article is fetched.
        connectWebSocket(this::getFaqDetailData);
    }

    private void getFaqDetailData() {
        String url = getIntent().getStringExtra("url");

        // The id comes from the "url" extra set by handleUrlAction. When the id parameter is
        // missing, an empty string is sent.
        HttpApi.getInstance().getFAQDetailData(this, getUrlParamId(url), bean -> runOnUiThread(() -> {
            hideLoading();
            // A null or failed response still gets a title, so the bar is not blank, and shows the
            // retry layout.
            if (bean == null || !bean.isSuccess()) {
                setAppNameTitle();
                showLoadErrorLayout(true);
                return;
            }
            // Other bean types only hide the spinner and leave the page empty.
            if (bean instanceof FAQDetailBean) {
                FAQDetailBean detailBean = (FAQDetailBean) bean;
                // set title
                if (!TextUtils.isEmpty(detailBean.getTitle())) {
                    txtTitle.setText(detailBean.getTitle());
                } else {
                    setAppNameTitle();
                }
                // h5字符串加p标签加margin:0样式
                String content = "<!DOCTYPE html><html><head><style>p { margin: 0; }</style></head><body>" + detailBean.getContent() + "</body></html>";
                // HTML conversion runs on the thread pool, and only setText comes back to the UI
                // thread.
                if (!TextUtils.isEmpty(detailBean.getContent())) {
                    ThreadPoolUtils.getInstance().execute(()->{
                        CharSequence spannableString = getClickableHtml(content);
                        runOnUiThread(()-> {
                            richTextView.setText(spannableString);
                        });
                    });
                } else {
                    // 内容为空，显示无数据布局(不显示重试按钮)
                    showLoadErrorLayout(false);
                }
            }

        }));
    }

    @Override
    public void reloadData(View view) {
        super.reloadData(view);
        // Retry repeats the whole flow, including fetching the server address if it is still
        // missing.
        showLoading();
        initData();
    }

    /**
     * 加载URLSpan标签并设置对应的点击事件
     *
     * @param html h5字符串
     * @return CharSequence
     */
    private CharSequence getClickableHtml(String html) {
        // 处理h5标签<a>
        HtmlSpanner htmlSpanner = new HtmlSpanner();
        // HtmlSpanner turns <a> tags into URLSpans. Each one is then replaced by a ClickableSpan
        // that has the same range.
        Spanned spannedFromHtml = htmlSpanner.fromHtml(html);
        SpannableStringBuilder spannable = new SpannableStringBuilder(spannedFromHtml);
        URLSpan[] urlSpans = spannable.getSpans(0, spannedFromHtml.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            setLinkClickable(spannable, urlSpan, -1);
        }
        return spannable;
    }

    @Override
    public void onBackPressed() {
        // Only stops the service this screen started.
        if (bindIntent != null) {
            stopService(bindIntent);
        }
        setResult(RESULT_OK, callbackData);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a child FAQ screen re-registers this screen's listener, because the child
        // replaced the global one in its initView.
        initGetMessageListener();
    }


    @Override
    protected String getViewName() {
        return "t4f_aics_activity_faqdetail";
    }
}
