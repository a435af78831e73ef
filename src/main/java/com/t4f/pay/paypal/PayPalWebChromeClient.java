/*
 * Chrome client for the PayPal web page: it copies the page's console output to the debug log and
 * finishes the hosting activity when the page closes its window.
 */
package com.t4f.pay.paypal;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.t4f.utils.Debug;

public class PayPalWebChromeClient extends WebChromeClient {
    private final Activity mActivity;

    public PayPalWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Debug.D("PayPal page: " + consoleMessage.message());
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        Debug.D("PayPal page closed its window.");
        mActivity.finish();
    }
}
