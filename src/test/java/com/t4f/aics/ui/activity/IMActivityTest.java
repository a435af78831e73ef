/*
 * Drives the chat screen under Robolectric against the server held by the AicsServerRule. The
 * rule's helpers set up the server side and its recorded frames show what the chat sent. Opening
 * happens in two steps: startChat binds a not-yet-created WebSocketService and builds the
 * activity, then serviceStarted waits for the start request, creates the service and waits for the
 * loading view to hide. Row helpers render adapter rows afresh to read their text and status. The
 * shared service controller is destroyed after each test that built it.
 */
package com.t4f.aics.ui.activity;

import static com.t4f.aics.AicsServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.t4f.aics.AicsServerRule;
import com.t4f.aics.adapter.MessageListAdapter;
import com.t4f.aics.bean.Message;
import com.t4f.aics.thirdtool.ratingbar.BaseRatingBar;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.websocket.WebSocketService;
import com.t4f.aics.widget.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {
    /**
     * Player id that every server call in these tests addresses; messages sent to it are the ones
     * the chat shows and reads.
     */
    private static final String PLAYER = "device-1";
    /**
     * JUnit only applies rules held in public fields; this one supplies the server the tests talk
     * to.
     */
    @Rule
    public final AicsServerRule aics = new AicsServerRule();
    /**
     * Set by startChat; tearDown destroys it so a service made in one test doesn't run on into the
     * next.
     */
    private ServiceController<WebSocketService> service;
    private IMActivity chat;
    private PullToRefreshListView list;
    /**
     * The chat's own adapter, unwrapped from the list's header wrapper and read directly for
     * counts, items and fresh row views.
     */
    private MessageListAdapter adapter;

    @After
    public void tearDown() {
        // Null when a test ends before startChat built the controller.
        if (service != null) {
            service.destroy();
        }
    }

    /** Opens the chat as the host does; the test plays the system's part for the service it starts. */
    private void openChat() throws Exception {
        startChat();
        serviceStarted();
    }

    private void startChat() throws Exception {
        // The stand-in's timestamps run ahead of the clock by one a message: the chat opens later.
        Thread.sleep(50);
        Application app = RuntimeEnvironment.getApplication();
        // The service is built but not created. Its binder is registered with the application
        // before the activity exists, so a bind made while the activity is set up gets that
        // binder. Creation waits for serviceStarted.
        service = Robolectric.buildService(WebSocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), service.get().onBind(null));
        // setup takes the activity through create, start and resume, so the views looked up below
        // already exist.
        chat = Robolectric.buildActivity(IMActivity.class).setup().get();
        list = chat.findViewById("t4f_aics_im_message_list");
        // A list with header views wraps its adapter in a HeaderViewListAdapter; unwrapping
        // reaches the message adapter, whose positions leave out the header.
        adapter = (MessageListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private void serviceStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records a startService call but never runs the service. The test waits for
        // the request, checks that it names WebSocketService, takes it off the queue and creates
        // the service itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.create();
        // The loading layout hiding is the sign that the chat has finished opening.
        waitFor(() -> chat.findViewById("t4f_aics_loading_layout").getVisibility() == View.GONE);
    }

    /**
     * A null convertView makes getView inflate a new row on each call, so the text reflects the
     * item as it is now.
     */
    private String rowText(int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id("t4f_aics_message_text"))).getText().toString();
    }

    private String statusText(int position) {
        TextView status = adapter.getView(position, null, list).findViewById(id("t4f_aics_message_status"));
        // A hidden status reads as the empty string, which is what a sent message shows.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private void tapRow(int position) {
        // The click goes to the bubble view of a freshly built row, which is where these tests
        // expect the row's tap handling.
        adapter.getView(position, null, list).findViewById(id("t4f_aics_message_bubble")).performClick();
    }

    private int id(String name) {
        return ResourceUtil.getId(chat, name);
    }

    private int lastRow() {
        return adapter.getCount() - 1;
    }

    /**
     * True when any frame the server received has the given type and, unless contentType is null,
     * the given content_type; a frame missing either key does not match.
     */
    private boolean received(String type, String contentType) {
        for (JSONObject frame : aics.server.getReceivedFrames()) {
            if (frame.optString("type").equals(type) && (contentType == null || frame.optString("content_type").equals(contentType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text is searched in the dialog's whole view tree, and isShowing adds that the dialog is
     * still up.
     */
    private static boolean shows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return dialog.isShowing() && !found.isEmpty();
    }

    /**
     * Types into the input and presses send. The tests read the new row straight afterwards, so
     * the row is added on the click itself.
     */
    private void send(String text) {
        ((EditText) chat.findViewById("t4f_aics_im_message_input")).setText(text);
        chat.findViewById("t4f_aics_im_message_send").performClick();
    }

    /**
     * History is seeded before opening. The first frame the server gets is the history request,
     * and a work-order frame follows it.
     */
    @Test
    public void openingShowsTheHistoryAndSendsTheWorkOrder() throws Exception {
        aics.server.agentMessage(PLAYER, "Earlier answer");
        openChat();

        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Earlier answer", rowText(0));
        waitFor(() -> received("create_workorder", null));
        assertEquals("chat_record", aics.server.getReceivedFrames().get(0).getString("type"));
    }

    @Test
    public void openedWhileTheServerIsDownItShowsRetryAndRetryLoadsTheHistory() throws Exception {
        aics.server.agentMessage(PLAYER, "Earlier answer");
        // The server address is a static setting, saved here so it can be put back before the
        // retry.
        String serverUrl = ConstantUtil.InitParams.serverUrl;
        // The server is down: nothing listens at the address any more.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 takes a free port. Closing the socket at the end of the try leaves nothing
            // listening there, so loading the history fails.
            ConstantUtil.InitParams.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        startChat();
        View error = chat.findViewById("t4f_aics_load_error_layout");
        View retry = chat.findViewById("t4f_aics_load_error_retry_btn");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, chat.findViewById("t4f_aics_loading_layout").getVisibility());

        // With the working address back, a retry hides the error at once and opening then runs as
        // usual.
        ConstantUtil.InitParams.serverUrl = serverUrl;
        retry.performClick();
        assertEquals(View.GONE, error.getVisibility());
        serviceStarted();
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Earlier answer", rowText(0));
    }

    @Test
    public void aFaqLinkInAnAgentMessageOpensTheArticleForResultAndWhatCameMeanwhileIsShownAndRead() throws Exception {
        openChat();
        // Opening comes first so the link message arrives live; waiting for it to be read shows
        // the chat has displayed it.
        String first = aics.server.agentMessage(PLAYER, "See aics://detail?id=11 first");
        waitFor(() -> aics.server.isRead(PLAYER, first));
        TextView text = adapter.getView(0, null, list).findViewById(id("t4f_aics_message_text"));
        // A tap, as LinkMovementMethod takes it: the first ClickableSpan at the touched offset.
        int at = text.getText().toString().indexOf("aics://") + 1;
        ((Spanned) text.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(text);
        // The article opens for a result with request code 10001 and gets the link itself as its
        // url extra.
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(10001, opened.requestCode);
        assertEquals(FAQDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("aics://detail?id=11", opened.intent.getStringExtra("url"));

        FAQDetailActivity article = Robolectric.buildActivity(FAQDetailActivity.class, opened.intent).setup().get();
        String later = aics.server.agentMessage(PLAYER, "Anything else?");
        // While the article is open, a new message goes into the static stash rather than the
        // adapter, so the row count stays at one.
        waitFor(() -> ConstantUtil.tmpStashMessageList.size() == 1);
        assertEquals(1, adapter.getCount());
        article.onBackPressed();
        // Robolectric doesn't pass results between activities, so the article's result after back
        // is handed to the chat by hand. Only then does the stashed message join the list and get
        // read.
        shadowOf(chat).receiveResult(opened.intent, shadowOf(article).getResultCode(), shadowOf(article).getResultIntent());
        assertEquals(2, adapter.getCount());
        assertEquals("Anything else?", rowText(1));
        waitFor(() -> aics.server.isRead(PLAYER, later));
    }

    @Test
    public void sentTextTurnsSentOnItsReceiptAndFailedOnARefusal() throws Exception {
        openChat();
        send("Hi there");
        assertEquals("Hi there", rowText(0));
        // The row appears at once with a sending status, which is hidden once the receipt marks
        // the message SENT.
        assertEquals("Sending…", statusText(0));
        waitFor(() -> adapter.getItem(0).getSendStatus() == Message.MessageSendStatus.SENT);
        assertEquals("", statusText(0));

        // A blank text still becomes a row, and that row ends FAILED with the 'Not sent' status.
        send("   ");
        waitFor(() -> adapter.getItem(1).getSendStatus() == Message.MessageSendStatus.FAILED);
        assertEquals("Not sent", statusText(1));
    }

    @Test
    public void agentMessagesAreShownReadAndWithdrawn() throws Exception {
        openChat();
        List<Integer> counts = new ArrayList<>();
        List<Integer> gameCounts = new ArrayList<>();
        // The unread-count listeners are static fields. Each list records every count reported,
        // and the first report after the message is read is zero for both.
        ConstantUtil.unreadMessageCountListener = counts::add;
        ConstantUtil.gameUnreadMessageCountListener = gameCounts::add;

        String id = aics.server.agentMessage(PLAYER, "How can we help?");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("How can we help?", rowText(0));
        waitFor(() -> aics.server.isRead(PLAYER, id));
        assertEquals(0, (int) counts.get(0));
        assertEquals(0, (int) gameCounts.get(0));

        // A withdrawal from the server removes the shown row.
        aics.server.withdraw(PLAYER, id);
        waitFor(() -> adapter.getCount() == 0);
    }

    @Test
    public void pullingDownAtTheTopAddsOlderMessagesFirstAndTheButtonJumpsToTheNewest() throws Exception {
        // 25 messages against a first page of 20: the page holds m6 to m25, so m6 is row 0.
        for (int i = 1; i <= 25; i++) {
            aics.server.agentMessage(PLAYER, "m" + i);
        }
        openChat();
        waitFor(() -> adapter.getCount() == 20);
        assertEquals("m6", rowText(0));

        waitFor(() -> received("create_workorder", null));
        list.smoothScrollBy(0, 0);
        // Scrolls up one screen at a time, idling the main looper so layout catches up, until the
        // top row shows; 50 rounds bound the loop.
        for (int i = 0; i < 50 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 420 at the top of the list, then a release, which starts
        // the pull-to-refresh load.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_MOVE, 50, 420, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 70, MotionEvent.ACTION_UP, 50, 420, 0));
        View loading = list.findViewById(id("t4f_aics_pull_refresh_loading"));
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The older page adds m1 to m5 ahead of the rest, so the old first row m6 moves to
        // position 5.
        waitFor(() -> adapter.getCount() == 25);
        assertEquals("m1", rowText(0));
        assertEquals("m6", rowText(5));
        assertEquals(View.GONE, loading.getVisibility());
        // Counts history requests: one from opening and one from the pull, so a single pull must
        // not ask twice.
        int historyRequests = 0;
        for (JSONObject frame : aics.server.getReceivedFrames()) {
            historyRequests += frame.getString("type").equals("chat_record") ? 1 : 0;
        }
        assertEquals("one pull asks once", 2, historyRequests);

        // A user's drag up the list, away from the top, shows the jump-to-newest button.
        View toNewest = chat.findViewById("t4f_aics_im_to_newest_message_layout");
        // Row 15 is selected so the list is away from the newest rows. The drag below then moves
        // the finger down 300 pixels in slow steps, scrolling toward older rows.
        list.setSelection(15);
        shadowOf(Looper.getMainLooper()).idle();
        long then = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(then, then, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(then, then + 200 * i, MotionEvent.ACTION_MOVE, 50, 100 + 100 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(then, then + 2000, MotionEvent.ACTION_UP, 50, 400, 0));
        assertEquals(View.VISIBLE, toNewest.getVisibility());
        // A click hides the button and scrolls to the last row. The list's own count includes the
        // header, so it is compared against the list's count rather than the adapter's.
        toNewest.performClick();
        assertEquals(View.GONE, toNewest.getVisibility());
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
    }

    @Test
    public void ratingNeedsATagBelowFiveStarsThenThanksOnce() throws Exception {
        openChat();
        aics.server.requestRating(PLAYER);
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Please rate our service", rowText(0));
        // Kept to check later that the rating request is marked committed.
        Message request = adapter.getItem(0);

        tapRow(0);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((BaseRatingBar) rating.findViewById(id("t4f_aics_rating_bar"))).setRating(3);
        Button submit = rating.findViewById(id("t4f_aics_evaluate_dialog_submit"));
        // At three stars the tag checkboxes show and submit starts disabled. Clicking it leaves
        // the same dialog as the latest one, so nothing was submitted.
        assertEquals(View.VISIBLE, rating.findViewById(id("t4f_aics_evaluate_dialog_checkbox_layout")).getVisibility());
        assertFalse(submit.isEnabled());
        submit.performClick();
        assertSame("no tag, nothing sent", rating, ShadowDialog.getLatestDialog());

        ((CheckBox) rating.findViewById(id("t4f_aics_bad_result_checkbox"))).setChecked(true);
        // Checking one tag enables submit. Submitting adds the 'Rated 3 of 5 stars' row, marks the
        // request committed, closes the dialog and shows a thanks dialog.
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(() -> adapter.getCount() == 2);
        assertEquals("Rated 3 of 5 stars", rowText(1));
        assertTrue(request.isFormCommitted());
        assertFalse(rating.isShowing());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(shows(thanks, "Thank you for your rating!"));

        // Tapping the committed request again opens a new dialog with the thanks text instead of
        // the rating form.
        tapRow(0);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(thanks, again);
        assertTrue(shows(again, "Thank you for your rating!"));
    }

    @Test
    public void formRequestOpensTheFormAndIsCommittedAfterItsSubmit() throws Exception {
        openChat();
        // The request id is kept to match it against the form_id of the frame sent after submit.
        String requestId = aics.server.requestForm(PLAYER, "bug", "en");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Please fill in this form", rowText(0));

        tapRow(0);
        // The form opens for a result with the same request code 10001 as the article link.
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(10001, opened.requestCode);
        FormCreateActivity form = Robolectric.buildActivity(FormCreateActivity.class, opened.intent).setup().get();
        // The fields are filled only after the submit button shows, once the form is in place.
        waitFor(() -> form.findViewById("t4f_aics_form_submit").getVisibility() == View.VISIBLE);
        ViewGroup fields = form.findViewById("t4f_aics_form_container");
        ((EditText) fields.getChildAt(2)).setText("Stuck");
        ArrayList<View> android = new ArrayList<>();
        fields.findViewsWithText(android, "Android", View.FIND_VIEWS_WITH_TEXT);
        ((RadioButton) android.get(0)).setChecked(true);
        form.findViewById("t4f_aics_form_submit").performClick();
        waitFor(form::isFinishing);

        // As with the article, the result is passed back by hand; it marks the request committed
        // and changes its row to 'Form sent'.
        shadowOf(chat).receiveResult(opened.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(adapter.getItem(0).isFormCommitted());
        assertEquals("Form sent", rowText(0));
        // Every FORM frame must carry the request's id as its form_id.
        waitFor(() -> received("chat", "FORM"));
        for (JSONObject frame : aics.server.getReceivedFrames()) {
            if (frame.optString("content_type").equals("FORM")) {
                assertEquals(requestId, frame.getString("form_id"));
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickingSkipsAFileOver100MbWithOneToastAndSendsTheOther() throws Exception {
        openChat();
        File big = new File(chat.getCacheDir(), "big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes a 101 MiB file (105,906,176 bytes) without writing its content,
            // which puts it over the 100 MB limit the toast names.
            file.setLength(101L * 1024 * 1024);
        }
        File small = new File(chat.getCacheDir(), "small.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(small)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.findViewById("t4f_aics_im_img_pick").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The picker's answer lists the big file first and then the small one, as file Uris in the
        // ClipData.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(big));
        chosen.addItem(new ClipData.Item(Uri.fromFile(small)));
        Intent answer = new Intent();
        answer.setClipData(chosen);
        // Robolectric doesn't run the picker, so its RESULT_OK answer is delivered by hand.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, answer);

        // Only the big file is refused, with a single toast. The small one becomes the only row,
        // named by its file name, and is sent as a PIC frame.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Pictures and videos over 100 MB can't be sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, adapter.getCount());
        assertEquals("small.png", rowText(0));
        waitFor(() -> adapter.getItem(0).getSendStatus() == Message.MessageSendStatus.SENT);
        assertTrue(received("chat", "PIC"));
    }
}
