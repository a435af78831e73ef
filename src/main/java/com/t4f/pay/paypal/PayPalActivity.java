/*
 * Runs a purchase page in a WebView. onCreate reads a product JSON string from the launching
 * intent, requires a non-empty clientId, loads an HTML page and, each time a page finishes
 * loading, calls that page's JavaScript buyItem function with the JSON. The page reports back
 * through the "android" JavaScript bridge by calling onApproved, which forwards the result to a
 * listener held in a static field and then closes the activity. The listener must be registered
 * with setPaypalPurchaseListener before approval arrives, and onDestroy tears down the WebView and
 * clears that listener, so each purchase needs a fresh registration.
 */
package com.t4f.pay.paypal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.t4f.utils.Debug;
import com.t4f.utils.Json;

import java.io.File;

public class PayPalActivity extends Activity {
    public static final String PRODUCT_JSON = "productJson";

    private WebView mWebView = null;
    private static PaypalPurchaseListenerPack mPaypalPurchaseListener = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // productJson stays null when there is no intent or extra; the same raw string is later
        // spliced into the buyItem script.
        String productJson = intent!=null?intent.getStringExtra(PRODUCT_JSON):null;
        Debug.D("Create paypal activity."+hashCode());
        Json product = Json.json(productJson);
        if (product == null) {
            Debug.D("Fail create paypal activity while product json invalid.");
            finish();
            return;
        }

        String clientId = product.optString("clientId");
        // An absent or empty clientId ends the activity before any WebView is built.
        if (clientId==null||clientId.length()<=0) {
            Debug.D("Fail create paypal activity while client id invalid.");
            finish();
            return;
        }

        WebView webView = new WebView(this);
        mWebView = webView;

        // In debuggable builds, a readable local debug page overrides the bundled asset page
        File paypalHtmlFile = new File("/sdcard/paypal.html");
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            if (debuggable&&paypalHtmlFile.exists()&&paypalHtmlFile.length()>0&&paypalHtmlFile.canRead()) {
                Debug.D("Load paypal debug html."+paypalHtmlFile);
                webView.loadUrl(paypalHtmlFile.getAbsolutePath());
            } else {
                webView.loadUrl("file:///android_asset/paypal.html");
            }
        } catch (Exception e) {
            Debug.D("Exception load paypal html.e="+e);
            e.printStackTrace();
            finish();
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // JavaScript is needed both for the injected buyItem call and for the "android" bridge,
        // which exposes only the @JavascriptInterface method onApproved.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this,"android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every navigation is kept inside this same WebView instead of being handed to
                // another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fires after every finished page load, so each completed navigation calls buyItem
                // again; the JSON goes in as a literal, e.g. {"clientId":"abc"} becomes
                // javascript:buyItem({"clientId":"abc"}).
                webView.loadUrl("javascript:buyItem("+productJson+")");
            }
        });
        webView.setWebChromeClient(new PayPalWebChromeClient(this));
        setContentView(webView);
        Debug.D("Created paypal activity."+hashCode());
    }

    @JavascriptInterface
    public void onApproved(boolean isTest,final String orderId,final String platform,String platformJson){
        Debug.D("JavascriptInterface paypal onApproved "+isTest+" "+orderId+" "+platformJson+" "+platform);
        PaypalPurchaseListener listener = mPaypalPurchaseListener !=null? mPaypalPurchaseListener.mPaypalPurchaseListener :null;
        if (listener!=null) {
            listener.OnFinish(isTest,orderId,platform,platformJson);
            Debug.D("To finish paypal activity while buy approved.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = mWebView;
        mWebView = null;
        if (webView != null) {
            webView.removeAllViews();
            ViewParent viewParent = webView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup)viewParent).removeView(webView);
            }
            webView.destroy();
        }
        Debug.D("Destroyed paypal activity."+hashCode());
        // Clearing the static listener means a later approval finds no listener until
        // setPaypalPurchaseListener is called again.
        mPaypalPurchaseListener = null;
    }

    private void toast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        }
    }

    public static void setPaypalPurchaseListener(Json product, PaypalPurchaseListener listener) {
        // Any earlier listener is dropped first, so a null listener simply clears it.
        mPaypalPurchaseListener = null;
        if (listener!=null) {
            // The customRandomId is read from the product and stored alongside the listener, or
            // null when no product is given.
            String randomId = product!=null?product.optString("customRandomId"):null;
            mPaypalPurchaseListener = new PaypalPurchaseListenerPack(randomId, listener);
        }
    }

    /**
     * Pairs the purchase listener with the product's customRandomId.
     */
    private static class PaypalPurchaseListenerPack {

        private final String mCustomRandomId;
        private final PaypalPurchaseListener mPaypalPurchaseListener;

        PaypalPurchaseListenerPack(String customRandomId, PaypalPurchaseListener listener) {
            mPaypalPurchaseListener = listener;
            mCustomRandomId = customRandomId;
        }
    }
}
