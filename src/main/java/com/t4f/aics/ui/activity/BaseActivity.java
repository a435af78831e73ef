package com.t4f.aics.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.t4f.aics.bean.FieldType;
import com.t4f.aics.utils.CommonUtil;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.UrlParseUtil;
import com.t4f.aics.utils.Utils;
import com.t4f.aics.websocket.WebSocketService;
import com.ypx.imagepicker.utils.LanguageUtil;

import java.util.Locale;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity {
    // 标题栏标题
    protected TextView txtTitle;
    // 加载动画
    protected LinearLayout loadingLayout;
    // 数据加载错误布局
    protected LinearLayout loadErrorLayout;
    // 数据加载失败重新加载按钮
    protected TextView retryView;
    /**
     * Only set when this screen started the service, so onBackPressed stops only a service it
     * started.
     */
    protected Intent bindIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so strings inflated from the layout already use the
        // game-language locale.
        languageSetting();
        // 设置Activity的屏幕方向
        setRequestedOrientation(ConstantUtil.isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 横屏的话，状态栏要全屏的
        if(ConstantUtil.isLandscape)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The subclass supplies the layout name, which is resolved to an id at run time.
        setContentView(getLayoutId(getViewName()));

        // The light-status-bar flag needs API 23. Below that level the status bar keeps its
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // 由窗口绘制系统栏背景,使状态栏颜色设置生效
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(Color.WHITE);
            //设置状态栏文字颜色及图标为深色
            setDarkStatusIcon(true);
        }

        // These lookups run after inflation. Any of them is null when the layout has no view with
        // that name, which is why the helpers below check for null first.
        this.txtTitle = findViewById("t4f_aics_title");
        this.loadingLayout = findViewById("t4f_aics_loading_layout");
        this.loadErrorLayout = findViewById("t4f_aics_load_error_layout");
        this.retryView = findViewById("t4f_aics_load_error_retry_btn");
        // Every screen starts in the loading state. initView runs last so subclasses can use these
        // fields and then hide loading or show an error when their data arrives.
        showLoading();
        initView();
    }

    protected abstract void initView();
    protected abstract String getViewName();


    /**
     * 返回按钮
     * @param view
     */
    public void backFinish(View view){
        // Goes through onBackPressed, so subclass overrides (setting the result, stopping the
        // service) also run for the on-screen back button.
        onBackPressed();
    }

    /**
     * 设置界面标题
     * @param title
     */
    public void setTitle(String title){
        // Does nothing when the layout has no title view.
        if (txtTitle != null) {
            txtTitle.setText(title);
        }
    }

    /**
     * 将界面标题设置为应用名
     */
    public void setAppNameTitle() {
        if (txtTitle != null) {
            String title = "";
            // A non-empty game name from the server wins over the application label.
            if(!TextUtils.isEmpty(ConstantUtil.gameNameFromServer)) {
                // 如果配置了服务器接口的gameName,直接使用
                title = ConstantUtil.gameNameFromServer;
            } else{
                // 如果没有配置,直接使用应用名
                title = Utils.getAppName(this);
            }

            txtTitle.setText(title);
        }
    }

    /**
     * 获取布局ID
     * @param name
     * @return
     */
    public int getLayoutId(String name){
        return ResourceUtil.getLayout(this,name);
    }

    /**
     * Overloads the platform findViewById with a lookup by name, and is final so subclasses cannot
     * change it. T is inferred from the assignment, so a mismatched view type throws
     * ClassCastException at the caller.
     */
    public final <T extends View> T findViewById(String name){
        return findViewById(ResourceUtil.getId(this,name));
    }

    public int getId(String name){
        return ResourceUtil.getId(this,name);
    }

    public String getString(String name){
        return ResourceUtil.getString(this,name);
    }

    /**
     * 显示加载动画
     */
    public void showLoading() {
        if (loadingLayout == null) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // Hides the error layout, so retry goes straight from the error view back to the spinner.
        hideLoadErrorLayout();
    }

    /**
     * 隐藏加载动画
     */
    public void hideLoading() {
        if (loadingLayout == null) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 显示网络加载错误布局
     * @param needReload true：需要重新加载数据  false：不需要重新加载数据
     */
    public void showLoadErrorLayout(boolean needReload) {
        if (loadErrorLayout == null) {
            return;
        }
        // The spinner is hidden first, so the error layout replaces it.
        hideLoading();
        loadErrorLayout.setVisibility(View.VISIBLE);
        // With needReload false the retry button is hidden, which turns the layout into an
        // empty-data notice; with true it is shown again.
        retryView.setVisibility(needReload ? View.VISIBLE : View.GONE);
    }

    /**
     * 网络请求数据加载错误时
     * @param view
     */
    public void reloadData(View view){
    }

    /**
     * 隐藏加载网络错误布局
     */
    public void hideLoadErrorLayout() {
        if (loadErrorLayout == null) {
            return;
        }
        loadErrorLayout.setVisibility(View.GONE);
    }

    /**
     * 设置系统状态栏图标与文字颜色
     * @param dark true黑色 false白色
     */
    protected void setDarkStatusIcon(boolean dark) {
        // Sets or clears only the light-status-bar bit and keeps the other system UI flags. For
        // example, vis 0 with dark true becomes 0x2000, giving dark icons on the white bar set in
        // onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (dark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    /**
     * 处理url跳转
     * @param isFormCommitted 表单是否已提交
     */
    public void handleUrlAction(String url, String messageId, boolean isFormCommitted) {
        handleUrlAction(url, messageId, isFormCommitted, -1);
    }

    /**
     * 处理url跳转
     * @param requestCode 0 or more opens the screen for result with it; -1 opens it plainly
     */
    public void handleUrlAction(String url, String messageId, boolean isFormCommitted, int requestCode) {
        // Matching uses prefixes of the value from getUrlHostAndPath, but the full original url is
        // forwarded as the "url" extra, so the target screen can read its parameters. A url that
        // matches none of the three prefixes, such as an https link, opens in the browser.
        String tempUrl = UrlParseUtil.getUrlHostAndPath(url);
        if (tempUrl.startsWith("aics://detail")) {
            Intent intent = new Intent(this, FAQDetailActivity.class);
            intent.putExtra("url", url);
            startActivityForResult(intent, requestCode);
        } else if (tempUrl.startsWith("aics://list")) {
            Intent intent = new Intent(this, FAQListActivity.class);
            intent.putExtra("url", url);
            startActivityForResult(intent, requestCode);
        } else if (tempUrl.startsWith("aics://form")) {
            Intent intent = new Intent(this, FormCreateActivity.class);
            intent.putExtra("url", url);
            // The message id is only attached when non-empty, but the committed flag is always
            // sent.
            if (!TextUtils.isEmpty(messageId)) {
                intent.putExtra("message_id_with_form", messageId);
            }
            intent.putExtra("form_is_committed", isFormCommitted);
            startActivityForResult(intent, requestCode);
        } else {
            Utils.openBrowser(this, url);
        }
    }

    /**
     * 处理链接点击事件
     *
     * @param clickableHtmlBuilder Spannable
     * @param urlSpan              URLSpan
     * @param requestCode          as for handleUrlAction
     */
    public void setLinkClickable(Spannable clickableHtmlBuilder, URLSpan urlSpan, int requestCode) {
        // Copying the start, end and flags keeps the new span on exactly the link text, with the
        // same behaviour at its edges. The URLSpan goes, so a tap runs the routing and not the
        // browser.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // FAQ and chat links pass an empty message id and a false commit flag because
                // they never carry a form context.
                handleUrlAction(urlSpan.getURL(), "", false, requestCode);
            }
        };
        clickableHtmlBuilder.removeSpan(urlSpan);
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * 获取url中的id参数
     * @param url           url地址
     * @return url中的id参数
     */
    public String getUrlParamId(String url) {
        // Returns an empty string instead of null when there are no parameters or no id key, so
        // callers can pass the result straight into a request.
        Map<String, String> params = UrlParseUtil.getUrlParams(url);
        if (params != null && params.containsKey("id")) {
            return params.get("id");
        }
        return "";
    }

    /**
     * 获取url中的语言参数
     * @param url           url地址
     * @return url中的语言参数
     */
    public String getUrlParamLanguage(String url) {
        // Falls back to the configured game language when the parameter is missing or empty. For
        // example, language= with no value gives the game language.
        Map<String, String> params = UrlParseUtil.getUrlParams(url);
        String language = "";
        if (params != null && params.containsKey("language")) {
            language = params.get("language");
        }
        if (TextUtils.isEmpty(language)) {
            language = ConstantUtil.InitParams.gameLanguage;
        }
        return language;
    }

    /**
     * 获取url中的formShowId参数
     *
     * @param url
     * @return url中的formShowId参数
     */
    public String getUrlParamFormShowId(String url) {
        // An empty string means there is no formShowId, as with getUrlParamId.
        Map<String, String> params = UrlParseUtil.getUrlParams(url);
        if (params != null && params.containsKey("formShowId")) {
            return params.get("formShowId");
        }
        return "";
    }

    /**
     * Makes sure the server address is known and the shared WebSocket service is started and
     * bound, then runs onReady; a failed address request shows the retry layout instead. The
     * screens that talk to the server (the article, the chat) start with it.
     */
    protected void connectWebSocket(Runnable onReady) {
        // An empty aicsUrl means the server address has not been fetched yet. The callback moves
        // to the UI thread before touching views.
        if (TextUtils.isEmpty(ConstantUtil.InitParams.aicsUrl)) {
            // 获取aicswebsocket的url
            CommonUtil.getAicsServerAddress(bean -> runOnUiThread(()->{
                if (bean.isSuccess()) {
                    // 初始化websocket
                    if (ConstantUtil.webSocketService == null) {
                        initWebSocket();
                    }
                    // 获取数据
                    onReady.run();
                    } else {
                        // 获取url参数失败的情况,显示网络加载失败
                        showLoadErrorLayout(true);
                    }
            }));
        } else {
            // 已经获取过aicsUrl的情况
            if (ConstantUtil.webSocketService == null) {
                initWebSocket();
            }
            onReady.run();
        }
    }

    private void initWebSocket() {
        // 开启服务
        bindIntent = new Intent(this, WebSocketService.class);
        // startService keeps the service running after this activity unbinds. Binding delivers the
        // instance that is stored in the shared ConstantUtil field for the other screens.
        startService(bindIntent);

        // 服务绑定。
        bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ConstantUtil.webSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes the next screen start and bind a new service.
                ConstantUtil.webSocketService = null;
            }
        }, BIND_AUTO_CREATE);
    }

    /**
     * websocket是否连接
     * @return
     */
    public boolean isWebSocketConnected() {
        // Both the shared service and its client must report open. A bound service whose socket is
        // closed counts as disconnected.
        if (ConstantUtil.webSocketService != null && ConstantUtil.webSocketService.client.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Maps each FieldType to its string name, e.g. FieldTypeDateRange gives "date_range". Unlisted
     * values give an empty string, and a null type throws NullPointerException at the switch.
     */
    public String convert2FormItemType(FieldType type) {
        String return_tp = "";
        switch (type) {
            case FieldTypeText:
                return_tp = "text";
                break;
            case FieldTypeTextarea:
                return_tp = "textarea";
                break;
            case FieldTypeInput:
                return_tp = "input";
                break;
            case FieldTypeNumberInput:
                return_tp = "number_input";
                break;
            case FieldTypeSelect:
                return_tp = "select";
                break;
            case FieldTypeMultipleSelect:
                return_tp = "multiple_select";
                break;
            case FieldTypeDate:
                return_tp = "date";
                break;
            case FieldTypeDateRange:
                return_tp = "date_range";
                break;
            case FieldTypePicture:
                return_tp = "picture";
                break;
            case FieldTypeVideo:
                return_tp = "video";
                break;
            case FieldTypeUpload:
                return_tp = "upload";
                break;
            default:
                return_tp = "";
                break;
        }
        return return_tp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each screen resume asks an existing shared service to reconnect. Before the service is
        // bound, nothing happens.
        if (ConstantUtil.webSocketService != null) {
            ConstantUtil.webSocketService.onResumeReconnect();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Puts the game locale back on the resources before the superclass handles the new
        // configuration.
        languageSetting();
        super.onConfigurationChanged(newConfig);
    }

    private void languageSetting() {
        //设置默认语言
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // The locale comes from the game language setting, not the device, and is written straight
        // into the shared Resources configuration.
        Locale locale = LanguageUtil.switch2SystemLanguage(ConstantUtil.InitParams.gameLanguage);
        config.locale = locale;
        getResources().updateConfiguration(config, dm);
    }
}
