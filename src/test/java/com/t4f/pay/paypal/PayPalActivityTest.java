/*
 * Checks PayPalActivity under Robolectric. Started with product JSON in an intent extra, it shows
 * a WebView that loads the paypal.html asset with the activity as its 'android' JavaScript
 * interface. Once the page finishes loading, it calls the page's buyItem with that JSON. The
 * page's onApproved call reaches the listener set beforehand and closes the screen. A product it
 * cannot use closes the screen before anything is shown.
 */
package com.t4f.pay.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.t4f.utils.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PayPalActivityTest {
    /**
     * Inlined verbatim into the javascript: URL, so the expected URL is built from this same
     * string.
     */
    private static final String PRODUCT =
            "{\"clientId\":\"sandbox-client\",\"customRandomId\":\"r-17\",\"price\":\"4.99\",\"productName\":\"Gems\"}";

    private ActivityController<PayPalActivity> start(String productJson) {
        Intent intent = new Intent().putExtra(PayPalActivity.PRODUCT_JSON, productJson);
        return Robolectric.buildActivity(PayPalActivity.class, intent).setup();
    }

    @Test
    public void approvedOrderReachesListenerAndClosesScreen() throws Exception {
        List<Object> finished = new ArrayList<>();
        // The listener is set statically, with the same product, before the activity starts.
        PayPalActivity.setPaypalPurchaseListener(Json.json(PRODUCT),
                (isTest, orderId, platform, platformJson) ->
                        finished.addAll(Arrays.asList(isTest, orderId, platform, platformJson)));
        ActivityController<PayPalActivity> controller = start(PRODUCT);
        PayPalActivity activity = controller.get();

        WebView webView = (WebView) shadowOf(activity).getContentView();
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/paypal.html", page.getLastLoadedUrl());
        // A Scanner with the \A delimiter reads the whole asset, to check that the page defines
        // buyItem and calls back onApproved.
        String html = new Scanner(activity.getAssets().open("paypal.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("function buyItem(product)") && html.contains("android.onApproved("));
        assertTrue(page.getJavascriptInterface("android") == activity);

        // Robolectric's WebView runs no page, so the page-finished callback is called by hand.
        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/paypal.html");
        assertEquals("javascript:buyItem(" + PRODUCT + ")", page.getLastLoadedUrl());

        // A rotation keeps the screen, and with it the listener.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        // Width and height are swapped for landscape; getting the same instance after the change
        // shows the activity was kept, not recreated.
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = rotated.screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        assertSame(activity, controller.get());

        // Called as the page would call it; the four arguments reach the listener unchanged and in
        // order.
        activity.onApproved(true, "ORDER-5", "paypal", "{\"orderID\":\"ORDER-5\"}");
        assertEquals(Arrays.asList(true, "ORDER-5", "paypal", "{\"orderID\":\"ORDER-5\"}"), finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidProductClosesAtOnce() {
        // Text that isn't JSON, and JSON with only a price, each finish the activity with no
        // content view.
        for (String product : new String[]{"not json", "{\"price\":\"4.99\"}"}) {
            PayPalActivity activity = start(product).get();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getContentView());
        }
    }
}
