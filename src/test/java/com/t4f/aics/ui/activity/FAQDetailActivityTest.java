/*
 * Checks that the FAQ detail screen loads an article, fills the shared settings from the server,
 * starts the web socket service and routes links tapped inside the article. Robolectric does not
 * run a started service by itself, so the test builds one, registers its binder for bindService,
 * and creates it only after checking that the screen asked for it to be started. Going back must
 * stop the service and finish with RESULT_OK.
 */
package com.t4f.aics.ui.activity;

import static com.t4f.aics.AicsServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.t4f.aics.AicsServerRule;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.websocket.WebSocketService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FAQDetailActivityTest {
    @Rule
    public final AicsServerRule aics = new AicsServerRule();
    /**
     * Built in the test and destroyed after it, so the socket it opens does not leak into the next
     * test.
     */
    private ServiceController<WebSocketService> service;

    @After
    public void tearDown() throws Exception {
        service.destroy();
    }

    @Test
    public void showsTheArticleWithRoutedLinksOverTheServiceItStarts() throws Exception {
        // The system's part: the service that a screen starts and binds.
        Application app = RuntimeEnvironment.getApplication();
        // Built but not yet created: its binder is registered first so that the screen's
        // bindService call connects to this same instance.
        service = Robolectric.buildService(WebSocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), service.get().onBind(null));

        FAQDetailActivity activity = Robolectric.buildActivity(FAQDetailActivity.class,
                new Intent().putExtra("url", "aics://detail?id=11")).setup().get();
        TextView text = activity.findViewById("t4f_aics_faqdetail_richtext");
        // The article arrives asynchronously, so the test waits for the text before checking
        // anything the load sets.
        waitFor(() -> text.getText().length() > 0);

        // Loading the article also fills aicsUrl with the server's web socket address and stores
        // the game name sent by the server.
        assertEquals(aics.server.getWebSocketUrl(), ConstantUtil.InitParams.aicsUrl);
        assertEquals("Harbor Tales", ConstantUtil.gameNameFromServer);
        assertEquals("Binding your account", ((TextView) activity.findViewById("t4f_aics_title")).getText().toString());
        String shown = text.getText().toString();
        assertTrue(shown, shown.contains("Open Settings and tap Bind.") && !shown.contains("margin"));

        // The screen must have asked to start the service; only then does the test create it, and
        // onCreate is expected to publish the instance in ConstantUtil.webSocketService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebSocketService.class.getName(), started.getComponent().getClassName());
        service.create();
        assertSame(service.get(), ConstantUtil.webSocketService);
        // The client connects to the aicsUrl filled in by the article load.
        waitFor(() -> service.get().client.isOpen());

        // A tap, as LinkMovementMethod takes it: the first ClickableSpan at the touched offset.
        int at = shown.indexOf("payment questions") + 1;
        ((Spanned) text.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(text);
        // The tapped link is routed as an aics list link, opening the list screen with id 2.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FAQListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aics://list?id=2", next.getStringExtra("url"));

        // Going back stops the service the screen started and finishes with RESULT_OK.
        activity.onBackPressed();
        assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
