/*
 * Lists the FAQ entries for the id in the launching url, and opens a tapped entry's url through
 * handleUrlAction. Like the detail screen, it first installs the global listener that stashes chat
 * messages, then fetches the list. A failed request shows the retry layout, and an empty list
 * shows the error layout without retry. It does not check the server address or start the
 * WebSocket service. Back always finishes with RESULT_OK.
 */
package com.t4f.aics.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.t4f.aics.adapter.FAQListAdapter;
import com.t4f.aics.bean.FAQListBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.utils.ConstantUtil;

public class FAQListActivity extends BaseActivity{
    private FAQListAdapter adapter;
    /**
     * Holds the last successful response. Item clicks index into its data list by position.
     */
    private FAQListBean dataSources;
    private final Intent callbackData = new Intent();
    @Override
    protected void initView() {
        initGetMessageListener();

        ListView listView = findViewById("t4f_aics_faqListView");
        adapter = new FAQListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter only gets data from this bean, so a row's position matches an index in
            // its list.
            FAQListBean.Item item = dataSources.getData().get(position);
            if (item != null) {
                handleUrlAction(item.getUrl(), "", false);
            }
        });
        initData();
    }

    private void initGetMessageListener() {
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
        String url = getIntent().getStringExtra("url");
        // The result callback moves to the UI thread before it hides loading or touches the
        // adapter.
        HttpApi.getInstance().getFAQListData(this, getUrlParamId(url), bean -> runOnUiThread(() -> {
            hideLoading();
            if (bean == null || !bean.isSuccess()) {
                setAppNameTitle();
                showLoadErrorLayout(true);
                return;
            }
            if (bean instanceof FAQListBean) {
                dataSources = (FAQListBean) bean;
                // A null or empty data list shows the error layout without the retry button, and
                // the adapter keeps its previous contents.
                if (dataSources.getData() != null && dataSources.getData().size() > 0) {
                    adapter.setData(dataSources.getData());
                } else {
                    // 内容为空，显示无数据布局(不显示重试按钮)
                    showLoadErrorLayout(false);
                }

                // set title
                if (!TextUtils.isEmpty(dataSources.getTitle())) {
                    // The server title wins, and the app or game name is the fallback.
                    setTitle(dataSources.getTitle());
                } else {
                    setAppNameTitle();
                }
            }
        }));
    }

    @Override
    public void reloadData(View view) {
        super.reloadData(view);
        showLoading();
        initData();
    }

    @Override
    public void onBackPressed() {
        // No service is stopped here, unlike the detail screen.
        setResult(RESULT_OK, callbackData);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Child screens replace the global listener, so it is installed again on return.
        initGetMessageListener();
    }

    @Override
    protected String getViewName() {
        return "t4f_aics_activity_faqlist";
    }
}
