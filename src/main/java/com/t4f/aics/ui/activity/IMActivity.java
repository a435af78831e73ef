/*
 * Runs the customer-service chat screen: it shows a scrolling message list, sends text, picture
 * and video messages, pulls older history, and collects a star rating with optional complaint
 * tags. Every outgoing request goes through sendMessage, which stores a callback under the message
 * id and writes JSON to the shared websocket service. The global getMessageListener routes each
 * incoming message back to that callback, or else adds or removes a chat entry. All of these paths
 * share the in-memory messages list, which the adapter redraws through refreshUI. Static stash
 * fields in ConstantUtil carry data back from the screen opened with IM_REQUEST_CODE.
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.t4f.aics.adapter.MessageListAdapter;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.UploadResultBean;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.http.HttpPostMultipart;
import com.t4f.aics.imageselector.CustomImgPickerPresenter;
import com.t4f.aics.listener.IGetMessageListener;
import com.t4f.aics.listener.ISendMessageListener;
import com.t4f.aics.thirdtool.ratingbar.BaseRatingBar;
import com.t4f.aics.ui.dialog.LoadingDialog;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;
import com.t4f.aics.widget.PullToRefreshListView;
import com.ypx.imagepicker.ImagePicker;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息界面
 */
public class IMActivity extends BaseActivity {

    private static final String TAG = "aics.IMActivity";
    public PullToRefreshListView messageListView; // 消息列表
    private MessageListAdapter messageListAdapter;// 消息适配器
    /**
     * Handed to the adapter so the screen it opens returns here, where onActivityResult matches
     * this code before reading the stashed form id and messages.
     */
    private static final int IM_REQUEST_CODE = 10001;
    private CustomImgPickerPresenter customImgPickerPresenter;
    private EditText edInput;
    /**
     * Index of the first visible row at the last user scroll; onScroll compares new positions with
     * it to detect upward movement.
     */
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置
    private boolean scrollFlag = false;// 标记是否滑动
    /**
     * Single list behind the adapter; sends, replies, history, withdrawals and stashed results all
     * change it on the UI thread, then call refreshUI to redraw.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Maps a message id to the callback that waits for its server reply. A null value is allowed
     * and makes the reply take the no-callback path in the listener. Nothing here removes entries.
     */
    private final Map<String, ISendMessageListener> messageCallBackCacheMap = new HashMap<>();
    private BaseRatingBar ratingBar;
    private Button submitBtn;
    private LinearLayout checkLayout;
    private CheckBox lateReplyCheckBox;
    private CheckBox badResultCheckBox;
    private CheckBox badAttitudeCheckBox;
    private EditText editText;
    /**
     * Makes the checkbox height matching in the rating dialog run once per dialog;
     * bottomDialogDismiss clears it so the next dialog measures again.
     */
    private boolean hasResetCheckBoxHeight = false;
    /** This screen's message listener, cleared from ConstantUtil at destroy while it still holds it. */
    private IGetMessageListener getMessageListener;

    /**
     * Starts at the current time, so the first history request asks for messages before opening
     * the screen. After each load it moves to the timestamp of the first returned entry, so the
     * next pull asks for the page before that.
     */
    private long lastGetHistoryMessageTimestamp = Utils.getRealTimeStamp();

    @Override
    protected void initView() {
        setAppNameTitle();
        customImgPickerPresenter = new CustomImgPickerPresenter();
        LinearLayout toNewestMessageLayout = findViewById("t4f_aics_im_to_newest_message_layout");
        toNewestMessageLayout.setOnClickListener(v -> {
            // Scrolls to the adapter count, which is one past the last row, so the list settles on
            // the newest message.
            messageListView.smoothScrollToPosition(messageListAdapter.getCount());
            toNewestMessageLayout.setVisibility(View.GONE);
        });
        messageListView = findViewById("t4f_aics_im_message_list");
        messageListAdapter = new MessageListAdapter(this, messages, IM_REQUEST_CODE);
        messageListView.setAdapter(messageListAdapter);
        messageListView.setOnRefreshListener(new  PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
               // The reply is moved to the UI thread and then delayed by a further 1000 ms before
               // older messages are added, so the refresh header stays visible briefly.
               // onRefreshComplete runs on failure too, so the header never stays stuck.
               getHistoryMessage((success, msg, message) -> runOnUiThread(() -> new Handler().postDelayed(() -> {
                    if (success) {
                        if (message.getHistoryMessageList() != null && message.getHistoryMessageList().size() > 0) {
                            messageListAdapter.addHistoryData(message.getHistoryMessageList());
                            // Index 0 of the returned page becomes the cursor for the next pull.
                            lastGetHistoryMessageTimestamp = message.getHistoryMessageList().get(0).getTimestamp();
                        }
                    }
                    messageListView.onRefreshComplete();
                }, 1000)));
            }

            @Override
            public void onLoadMore() {

            }
        });
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        // Any drag or fling closes the soft keyboard.
                        Utils.hideKeyboard(IMActivity.this, messageListView);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        // Once scrolling stops on the last row, the jump-to-newest button is no
                        // longer needed.
                        if (messageListView.getLastVisiblePosition() == (messageListView.getCount() - 1) ) {
                            toNewestMessageLayout.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only user scrolls count; programmatic smooth scrolls leave scrollFlag false. For
                // example, moving from first row 10 to 8 shows the button and stores 8. Moving
                // from 8 to 12 just stores 12. An equal position returns early without storing.
                if (scrollFlag) {
                    if (firstVisibleItem < lastVisibleItemPosition) {
                        toNewestMessageLayout.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem == lastVisibleItemPosition) {
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });

        ImageView imageView = findViewById("t4f_aics_im_img_pick");
        imageView.setOnClickListener(v -> {
            imgPick();
        });
        ImageView sendMessage = findViewById("t4f_aics_im_message_send");
        sendMessage.setOnClickListener(v -> {
            String input = edInput.getText().toString();
            // Only a truly empty field is skipped; input made only of spaces is still sent.
            if (input.isEmpty()) {
                return;
            }
            // sendMessage appends this CHAT message to the list in SENDING state before refreshUI
            // redraws it. The reply later reaches handleMessageSendResult through the callback
            // map.
            sendMessage(Message.createMessageWithText(input), this::handleMessageSendResult);
            // 刷新列表
            refreshUI();
            // The input is cleared only after the message object has been built from its text.
            edInput.setText("");
        });
        edInput = findViewById("t4f_aics_im_message_input");
        // The chat talks to the server over the shared service: it is started first when missing.
        connectWebSocket(this::initData);
    }

    /**
     * Called through the callback map when the server replies to a text message. It switches to
     * the UI thread, finds the list entry with the same id, and marks it SENT or FAILED depending
     * on the receipt.
     */
    public void handleMessageSendResult(boolean success, String msg, Message message) {
        Log.d(TAG, "handleMessageSendResult msg: " + msg);
        runOnUiThread(() -> {
            for (Message tmpMessage : messages) {
                if (tmpMessage.getMessageId().equals(message.getMessageId())) {
                    if (success) {
                        tmpMessage.setSendStatus(Message.MessageSendStatus.SENT);
                    } else {
                        tmpMessage.setSendStatus(Message.MessageSendStatus.FAILED);
                    }
                    messageListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        });
    }

    private void imgPick() {
        // Image and video types are listed together, so the picker offers both kinds of media in
        // one grid.
        Set<MimeType> selectMimeTypes = new HashSet<>();
        selectMimeTypes.add(MimeType.JPEG);
        selectMimeTypes.add(MimeType.PNG);
        selectMimeTypes.add(MimeType.GIF);
        selectMimeTypes.add(MimeType.BMP);
        selectMimeTypes.add(MimeType.WEBP);
        selectMimeTypes.add(MimeType.MPEG);
        selectMimeTypes.add(MimeType.MP4);
        selectMimeTypes.add(MimeType.AVI);
        selectMimeTypes.add(MimeType.MKV);
        selectMimeTypes.add(MimeType.WEBM);
        selectMimeTypes.add(MimeType.TS);
        selectMimeTypes.add(MimeType.QUICKTIME);
        selectMimeTypes.add(MimeType.THREEGPP);

        ImagePicker.withMulti(customImgPickerPresenter)//指定presenter
                .setMaxCount(9)//设置最大选择数量
                .setLanguageInGame(ConstantUtil.InitParams.gameLanguage)// 设置语言
                .setColumnCount(ConstantUtil.isLandscape ? 7 : 4)//设置列数
                .setLandscapeOrientation(ConstantUtil.isLandscape) // 设置图片选择页面支持横屏模式
                .setOriginal(false) //设置原图模式，可选原图或非原图
                .mimeTypes(selectMimeTypes)// 支持的视频和图片类型
                .setSelectMode(1) // 默认多选
                .setDefaultOriginal(false) // 默认原图状态
                .setPreviewVideo(true) // 视频可预览
                .showCamera(false)  //显示拍照按钮
                .showCameraOnlyInAllMediaSet(false) //allMediaSet中拍照（否则显示到单个文件夹模型）
                .setPreview(true) //预览或直接选择
                .setVideoSinglePick(false) //是否视频单选
                .setSinglePickWithAutoComplete(false) //单选自动完成
                .setSinglePickImageOrVideoType(false) //单选分类图片或视频
                .setSingleCropCutNeedTop(true) // 裁剪按钮是否在上面
                .pick(this, new OnImagePickCompleteListener2() {
                    @Override
                    public void onImagePickComplete(ArrayList<ImageItem> items) {
                        // Files over the 100 MB check are dropped one by one, and a single toast
                        // reports them after the loop. For example, picking 3 files where 1 is too
                        // large sends 2 messages and shows one toast.
                        List<Message> sendMessageList = new ArrayList<>();
                        boolean hasOverSizeFile = false;
                        for (ImageItem imageItem : items) {
                            String filePath = imageItem.getPath();
                            File file = new File(filePath);
                            String fileName = file.getName();
                            long fileByteSize = Utils.getFileSizeInBytes(IMActivity.this, file);
                            String fileSize = Utils.getFileSize(IMActivity.this, fileByteSize);
                            if (Utils.isFileSizeGreaterThan100MB(fileByteSize)) {
                                hasOverSizeFile = true;
                                continue;
                            }
                            Message sendMessage;
                            if (imageItem.isVideo()) { // 视频
                                // The four remote URL fields start empty; uploadFile fills them in
                                // once the upload succeeds.
                                sendMessage = Message.createMessageWithVideo(fileName, fileSize, filePath, "", "", "", "");
                            } else { // 图片
                                sendMessage = Message.createMessageWithImage(fileName, fileSize, filePath, "", "", "", "");
                            }
                            // 消息发送前的一些预处理操作(主要是创建对象，进行消息显示)
                            preBuildMessage(sendMessage, (isSuccess, msg, m) -> runOnUiThread(() -> {
                                for (Message tmpMessage : messages) {
                                    if (tmpMessage.getMessageId().equals(m.getMessageId())) {
                                        if (isSuccess) {
                                            tmpMessage.setSendStatus(Message.MessageSendStatus.SENT);
                                        } else {
                                            tmpMessage.setSendStatus(Message.MessageSendStatus.FAILED);
                                        }
                                        messageListAdapter.setData(messages);
                                        break;
                                    }
                                }
                            }));
                            sendMessageList.add(sendMessage);
                        }
                        if (hasOverSizeFile) {
                            Toast.makeText(IMActivity.this, getString("t4f_aics_pic_or_video_over_size"), Toast.LENGTH_SHORT).show();
                        }
                        if (sendMessageList.size() > 0) {
                            for (Message sendMessage : sendMessageList) {
                                // Each media message holds one file entry, and its local path is
                                // what gets uploaded.
                                String filePath = sendMessage.getMessageContent().getFiles().get(0).getLocalUrl();
                                uploadFile(filePath, sendMessage);
                            }
                        }
                    }

                    @Override
                    public void onPickFailed(PickerError error) {
                    }
                });
    }

    // 上传文件并发送文件消息
    public void uploadFile(String filePath, Message message) {
        // A path that is already an http or https URL is not uploaded, so the message keeps the
        // SENDING state that preBuildMessage gave it.
        if (filePath.startsWith("https:") || filePath.startsWith("http:")) {
            return;
        }
        // Compression and upload run on the shared thread pool so the UI thread is not blocked.
        // Status changes are posted back with runOnUiThread.
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                String uploadUrl = HttpApi.getUploadUrl();
                HttpPostMultipart multipart = new HttpPostMultipart(uploadUrl);
                // The compressed version of the file, not the original, is what goes into the
                // multipart body.
                multipart.addFilePart("file", Utils.getCompressBitmapPath(IMActivity.this, filePath));
                UploadResultBean uploadResultBean = multipart.finish();
                if (uploadResultBean.isSuccess()) {
                    // Both URL sets from the upload result are copied onto the message, so the
                    // JSON sent next points at the uploaded file.
                    message.getMessageContent().getFiles().get(0).setThumbnailUrl(uploadResultBean.getFileThumbnailUrl());
                    message.getMessageContent().getFiles().get(0).setUrl(uploadResultBean.getFileUrl());
                    message.getMessageContent().getFiles().get(0).setThumbnailUrlCn(uploadResultBean.getFileThumbnailUrlCn());
                    message.getMessageContent().getFiles().get(0).setUrlCn(uploadResultBean.getFileUrlCn());
                    // 将消息发送到websocket服务端
                    if (ConstantUtil.webSocketService != null) {
                        // The message goes straight to the websocket here instead of through
                        // sendMessage; its callback was already stored by preBuildMessage.
                        ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(message));
                    } else {
                        Log.d(TAG, "sendMessage null webSocketService");
                    }
                } else {
                    Log.e(TAG, "upload file fail errMsg: " + uploadResultBean.getMsg());
                    runOnUiThread(() -> {
                        message.setSendStatus(Message.MessageSendStatus.FAILED);
                        messageListAdapter.notifyDataSetChanged();
                    });
                }
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
                // Any exception during compression or upload marks the message FAILED, the same as
                // a rejected upload.
                runOnUiThread(() -> {
                    message.setSendStatus(Message.MessageSendStatus.FAILED);
                    messageListAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    // 注册消息监听器
    private void initGetMessageListener() {
        // Only one screen can hold this static listener at a time. It is set again in
        // onActivityResult and cleared in onBackPressed or onDestroy, so replies stop reaching
        // this activity after it is left.
        ConstantUtil.getMessageListener = getMessageListener = message -> runOnUiThread(() -> {
            Log.d(TAG, "IMActivity get message: " + message.getMessageType());
            ISendMessageListener messageCallBack = messageCallBackCacheMap.get(message.getMessageId());
            if (messageCallBack != null) {
                Log.d(TAG, "IMActivity get message ISendMessageListener is not null");
                // A reply with a receipt passes the receipt's success flag and error text to the
                // callback. A reply without one counts as success.
                if (message.getMessageReceiptBean() != null) {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is not null");
                    messageCallBack.onResult(message.getMessageReceiptBean().isSuccess(), message.getMessageReceiptBean().getErrorMsg(), message);
                } else {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is null");
                    messageCallBack.onResult(true, "", message);
                }
            } else {
                Log.d(TAG, "IMActivity get message ISendMessageListener is null");
                // Messages with no registered callback, or whose stored callback is null, come
                // from the server side. A withdrawal removes the first entry with the same id; a
                // chat message is appended. Other types only trigger a redraw.
                if (message.getMessageType() == Message.MessageType.CHAT_WITHDRAW) {// 撤回消息
                    Log.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT_WITHDRAW");
                    for (Message tmpMessage : messages) {
                        if (tmpMessage.getMessageId().equals(message.getMessageId())) {
                            messages.remove(tmpMessage);
                            break;
                        }
                    }
                } else if (message.getMessageType() == Message.MessageType.CHAT) {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT");
                    messages.add(message);
                }
                refreshUI();
            }

            // Skipping CHAT_READ_ALL means the reply to our own read receipt does not start
            // another round of read messages.
            if (message.getMessageType() != Message.MessageType.CHAT_READ_ALL) {
                List<Message> needReadMessages = new ArrayList<>();
                for (Message listMessage : messages) {
                    // 非玩家发送的消息 且 未读
                    if (listMessage.getMessageSource() != Message.MessageSource.PLAYER && !listMessage.isRead()) {
                        needReadMessages.add(listMessage);
                    }
                }

                if (needReadMessages.size() > 0) {
                    sendChatReadMessage(needReadMessages);
                }
            }
        });
    }

    // 初始化数据
    private void initData() {
        // Leftover stash data from an earlier visit is cleared, so onActivityResult only sees what
        // the next opened screen stores.
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // 获取消息服务信息监听
        initGetMessageListener();

        // 延迟获取历史消息
        new Handler().postDelayed(() -> getHistoryMessage((success, msg, message) -> runOnUiThread(() -> {
            // The loading view is hidden whether or not the history request succeeded.
            hideLoading();
            if (success) {
                // History entries are added only when the reply type is CHAT_RECORD and the list
                // is non-empty.
                if (message.getMessageType() == Message.MessageType.CHAT_RECORD) {
                    if (message.getHistoryMessageList() != null && message.getHistoryMessageList().size() > 0) {
                        messages.addAll(message.getHistoryMessageList());
                        refreshUI();
                        lastGetHistoryMessageTimestamp = message.getHistoryMessageList().get(0).getTimestamp();
                    }
                }
                // 创建聊天绑定工单
                sendMessage(Message.createWorkOrderMessage(), null);
            }
        })), 500L);
    }

    @Override
    public void reloadData(View view) {
        super.reloadData(view);
        // Retry repeats the start: the server address, the service, then the history.
        showLoading();
        connectWebSocket(this::initData);
    }

    // 获取历史消息
    private void getHistoryMessage(ISendMessageListener listener) {
        // 发送获取服务信息
        sendMessage(Message.createHistoryMessage(lastGetHistoryMessageTimestamp), listener);
    }

    // 发送消息已读
    private void sendChatReadMessage(List<Message> needReadMessages) {
        // An empty callback is passed on purpose. A non-null entry in the map makes the read-all
        // reply go to the callback branch, so it is never appended to the list as chat.
        sendMessage(Message.createChatReadAllMessage(), (isSuccess, msg, resultMessage) -> {

        });
        if (ConstantUtil.unreadMessageCountListener != null) {
            // Both unread counters drop to 0 as soon as the read message is sent, without waiting
            // for the server to confirm it.
            ConstantUtil.unreadMessageCountListener.onResult(0);
        }
        if (ConstantUtil.gameUnreadMessageCountListener != null) {
            ConstantUtil.gameUnreadMessageCountListener.onResult(0);
        }
    }

    private void refreshUI() {
        messageListAdapter.setData(messages);
        // Scrolling to the adapter count keeps the newest message in view after every list change.
        messageListView.smoothScrollToPosition(messageListAdapter.getCount());
    }

    public void showBottomDialog(Message ratingMessage) {
        // A form already submitted only shows the thank-you dialog; no new rating form opens.
        if (ratingMessage.isFormCommitted()) {
            showEvaluatedDialog();
            return;
        }
        Dialog dialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
        View view = LayoutInflater.from(this).inflate(getLayoutId("t4f_aics_layout_bottom_dialog"), null);
        initDialogView(view, dialog, ratingMessage);
        dialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The inflated view is stretched to the full screen width so the bottom sheet spans the
        // display.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_Animation"));
        // Cancelling by touching outside also resets the height flag, the same as the close icon.
        dialog.setOnCancelListener(d -> bottomDialogDismiss(dialog));
        dialog.show();
    }

    private void initDialogView(View view, Dialog dialog, Message ratingMessage) {
        view.findViewById(ResourceUtil.getId(this, "t4f_aics_close_dialog_img")).setOnClickListener(v -> {
            bottomDialogDismiss(dialog);
        });
        ratingBar = view.findViewById(ResourceUtil.getId(this, "t4f_aics_rating_bar"));
        ratingBar.setOnRatingChangeListener((ratingBar, newRating, fromUser) -> {
            // Ratings below 5 show the complaint checkboxes, and submit needs at least one box
            // ticked. A 5 hides them and enables submit at once.
            if (newRating < 5f) {
                checkLayout.setVisibility(View.VISIBLE);
                submitBtn.setEnabled(lateReplyCheckBox.isChecked() || badResultCheckBox.isChecked() || badAttitudeCheckBox.isChecked());
                if (hasResetCheckBoxHeight) {
                    return;
                }
                // The 50 ms delay lets the newly visible checkboxes be measured. All three are
                // then set to the tallest height, so labels that wrap to different line counts
                // still line up.
                new Handler().postDelayed(() -> {
                    hasResetCheckBoxHeight = true;
                    int max = Math.max(Math.max(lateReplyCheckBox.getMeasuredHeight(), badResultCheckBox.getMeasuredHeight()), badAttitudeCheckBox.getMeasuredHeight());
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) lateReplyCheckBox.getLayoutParams();
                    layoutParams1.height = max;
                    lateReplyCheckBox.setLayoutParams(layoutParams1);
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) badResultCheckBox.getLayoutParams();
                    layoutParams2.height = max;
                    badResultCheckBox.setLayoutParams(layoutParams2);
                    LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) badAttitudeCheckBox.getLayoutParams();
                    layoutParams3.height = max;
                    badAttitudeCheckBox.setLayoutParams(layoutParams3);
                }, 50);
            } else {
                checkLayout.setVisibility(View.GONE);
                submitBtn.setEnabled(true);
            }
        });
        checkLayout = view.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_checkbox_layout"));

        lateReplyCheckBox = view.findViewById(ResourceUtil.getId(this, "t4f_aics_late_reply_checkbox"));
        // All three checkbox listeners use the same rule: submit is enabled while at least one box
        // is ticked.
        lateReplyCheckBox.setOnCheckedChangeListener((v, isChecked) -> submitBtn.setEnabled(lateReplyCheckBox.isChecked() || badResultCheckBox.isChecked() || badAttitudeCheckBox.isChecked()));
        badResultCheckBox = view.findViewById(ResourceUtil.getId(this, "t4f_aics_bad_result_checkbox"));
        badResultCheckBox.setOnCheckedChangeListener((v, isChecked) -> submitBtn.setEnabled(lateReplyCheckBox.isChecked() || badResultCheckBox.isChecked() || badAttitudeCheckBox.isChecked()));
        badAttitudeCheckBox = view.findViewById(ResourceUtil.getId(this, "t4f_aics_bad_attitude_checkbox"));
        badAttitudeCheckBox.setOnCheckedChangeListener((v, isChecked) -> submitBtn.setEnabled(lateReplyCheckBox.isChecked() || badResultCheckBox.isChecked() || badAttitudeCheckBox.isChecked()));
        editText = view.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_edittext"));
        submitBtn = view.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_submit"));
        submitBtn.setOnClickListener(v -> {
            // 5星不进行校验
            int score = (int) ratingBar.getRating();
            if (score >= 5 || lateReplyCheckBox.isChecked() || badResultCheckBox.isChecked() || badAttitudeCheckBox.isChecked()) {
                LoadingDialog loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                // Tags are numbered by checkbox: late reply 1, bad result 2, bad attitude 3. For
                // example, ticking the first and third gives the array [1, 3].
                List<Integer> ratingTags = new ArrayList<>();
                if (lateReplyCheckBox.isChecked()) {
                    ratingTags.add(1);
                }
                if (badResultCheckBox.isChecked()) {
                    ratingTags.add(2);
                }
                if (badAttitudeCheckBox.isChecked()) {
                    ratingTags.add(3);
                }

                int[] array = new int[ratingTags.size()];
                for (int i = 0; i< ratingTags.size(); i++) {
                    array[i] = ratingTags.get(i);
                }

                // sendMessage skips RATING_SCORE content, so the rating row shows up only here,
                // from the server's reply on success. On failure the dialog stays open and the
                // reply's msg is shown as a toast.
                sendMessage(Message.createRatingWithScore(array, editText.getText().toString().trim(), score), (isSuccess, msg, message) -> runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    if (isSuccess) {
                        ratingMessage.setFormCommitted(true);
                        messages.add(message);
                        bottomDialogDismiss(dialog);
                        showEvaluatedDialog();
                        refreshUI();
                    } else {
                        Utils.showToast(IMActivity.this, message.getMsg());
                    }
                }));
            }
        });
    }

    private void bottomDialogDismiss(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Clearing the flag lets the next rating dialog match the checkbox heights again.
        hasResetCheckBoxHeight = false;
    }

    private void showEvaluatedDialog() {
        Dialog dialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
        View view = LayoutInflater.from(this).inflate(getLayoutId("t4f_aics_layout_evaluate_finish_dialog"), null);
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_FadeAnimation"));
        dialog.show();
        // The thank-you dialog closes itself after 5000 ms unless the user dismisses it first.
        new Handler().postDelayed(dialog::dismiss, 5000);
    }

    /**
     * Used for media messages, which must upload before they are sent. It shows the message and
     * registers its callback; uploadFile does the actual send later. CHAT_RECORD requests are
     * registered but never shown.
     */
    public void preBuildMessage(Message message, ISendMessageListener messageCallBack) {
        // 初始化消息状态为发送中
        message.setSendStatus(Message.MessageSendStatus.SENDING);
        if (message.getMessageType() != Message.MessageType.CHAT_RECORD) {
            messages.add(message);
        }
        // 存储消息回调
        messageCallBackCacheMap.put(message.getMessageId(), messageCallBack);
        refreshUI();
    }

    // 发送消息
    public void sendMessage(Message message, ISendMessageListener messageCallBack) {
        // 初始化消息状态为发送中
        message.setSendStatus(Message.MessageSendStatus.SENDING);
        // Only CHAT messages are shown immediately, and only when the list does not already
        // contain them, which prevents duplicates. Rating messages are left out here and added
        // when the reply arrives.
        if (message.getMessageType() == Message.MessageType.CHAT
                && !messages.contains(message)
                && message.getContentType() != Message.MessageContentType.RATING_SCORE
        ) { // 仅聊天消息需要直接显示发送
            messages.add(message);
        }
        // 存储消息回调
        messageCallBackCacheMap.put(message.getMessageId(), messageCallBack);
        // 将消息发送到websocket服务端
        if (ConstantUtil.webSocketService != null) {
            // Without a websocket service the message stays SENDING and its callback is never
            // called.
            ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(message));
        } else {
            Log.d(TAG, "sendMessage null webSocketService");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == IM_REQUEST_CODE) {
                // The opened screen leaves the id of the form it submitted in this static field,
                // and the matching list entry is marked committed so its form is not offered
                // again.
                String formMessageId = ConstantUtil.tmpStashFormMessageId;
                if (!TextUtils.isEmpty(formMessageId)) {
                    for (Message message : messages) {
                        if (message.getMessageId().equals(formMessageId)) {
                            message.setFormCommitted(true);
                            break;
                        }
                    }
                }

                // The stash is copied before use, because it is cleared below whatever the result.
                List<Message> needReadMessages = new ArrayList<>(ConstantUtil.tmpStashMessageList);
                if (needReadMessages.size() > 0) {
                    // 发送消息已读的消息到服务端
                    sendChatReadMessage(needReadMessages);
                    // Stashed messages are reported read first and then appended, so they appear
                    // in the list already read.
                    messages.addAll(needReadMessages);
                    refreshUI();
                }

            }
        }
        // This cleanup and the listener setup below run for any result code, so the global
        // listener points back at this screen after every return.
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // 注册消息监听
        initGetMessageListener();
    }

    @Override
    public void onBackPressed() {
        if (ConstantUtil.getMessageListener != null) {
            // Dropping the static listener stops later server messages from changing this screen's
            // list once it is closed.
            ConstantUtil.getMessageListener = null;
        }
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        Utils.hideKeyboard(IMActivity.this, messageListView);
        // Like the article screen, stops the service only if this screen started it.
        if (bindIntent != null) {
            stopService(bindIntent);
        }
        super.onBackPressed();
    }


    @Override
    protected String getViewName() {
        // Layout name that BaseActivity resolves to inflate this screen.
        return "t4f_aics_activity_im";
    }

    @Override
    protected void onDestroy() {
        if (ConstantUtil.getMessageListener == getMessageListener) {
            ConstantUtil.getMessageListener = null;
        }
        super.onDestroy();
    }
}
