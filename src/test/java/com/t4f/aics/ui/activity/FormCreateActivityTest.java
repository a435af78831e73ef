/*
 * Checks the form screen: loading a form by its show id, requiring filled-in fields, submitting
 * the answers to the server, reporting the submitted form into the chat over the web socket,
 * uploading a picked picture, and the committed and unknown-form cases. Fields are found by
 * walking the form container in child order, and tests index into these lists, so the answer and
 * view positions follow the form's layout. Only the first test needs a live service, set up the
 * way the chat screen leaves it.
 */
package com.t4f.aics.ui.activity;

import static com.t4f.aics.AicsServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.t4f.aics.AicsServerRule;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.websocket.WebSocketService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormCreateActivityTest {
    @Rule
    public final AicsServerRule aics = new AicsServerRule();
    /**
     * Only the first test builds a service, so tearDown checks it for null.
     */
    private ServiceController<WebSocketService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * A null message id leaves the extra out, as handleUrlAction does for an empty id.
     */
    private FormCreateActivity open(String url, String messageId, boolean committed) {
        Intent intent = new Intent().putExtra("url", url).putExtra("form_is_committed", committed);
        if (messageId != null) {
            intent.putExtra("message_id_with_form", messageId);
        }
        return Robolectric.buildActivity(FormCreateActivity.class, intent).setup().get();
    }

    /**
     * Depth-first, in child order; a view matching the type is added without searching inside it.
     * Button and EditText both extend TextView, so asking for TextView returns them as well.
     */
    private static <T extends View> List<T> views(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof ViewGroup) {
                found.addAll(views((ViewGroup) child, type));
            }
        }
        return found;
    }

    @Test
    public void submitsTheAnswersAndReportsTheFormToTheChat() throws Exception {
        // The chat screen that opened the form has the service bound.
        ConstantUtil.InitParams.aicsUrl = aics.server.getWebSocketUrl();
        // Created directly and published in ConstantUtil by hand, so the form screen finds a
        // connected socket without binding one itself.
        service = Robolectric.buildService(WebSocketService.class).create();
        ConstantUtil.webSocketService = service.get();
        waitFor(() -> service.get().client.isOpen());

        FormCreateActivity activity = open("aics://form?formShowId=bug&language=en", "m-42", false);
        View submit = activity.findViewById("t4f_aics_form_submit");
        // The submit button appears only once the form has loaded.
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        assertEquals("Bug report", ((TextView) activity.findViewById("t4f_aics_title")).getText().toString());
        ViewGroup form = activity.findViewById("t4f_aics_form_container");
        List<EditText> edits = views(form, EditText.class);
        assertEquals(6, edits.size());

        // With nothing filled in, submitting shows a toast naming the first required field, and
        // the screen stays open.
        submit.performClick();
        assertEquals("Please fill in: Summary", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second edit field is left empty; the filled fields, the first radio button and the
        // second check box are enough for the submit to go through.
        edits.get(0).setText("Crash on login");
        edits.get(2).setText("12");
        views(form, RadioButton.class).get(0).setChecked(true);
        views(form, CheckBox.class).get(1).setChecked(true);
        submit.performClick();
        // Submission is asynchronous; the screen finishes only after the server has answered.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chat's message id is kept in ConstantUtil so the chat screen can mark that form as
        // sent.
        assertEquals("m-42", ConstantUtil.tmpStashFormMessageId);
        // Answer positions follow the form's fields, not the edit-field list: index 3 is the radio
        // group and index 4 the check boxes.
        JSONArray answers = aics.server.getSubmittedForms().get(0).getJSONArray("answers");
        assertEquals("{\"id\":\"summary\",\"type\":\"input\",\"value\":\"Crash on login\"}", answers.get(0).toString());
        assertEquals("{\"id\":\"level\",\"type\":\"number_input\",\"value\":\"12\"}", answers.get(2).toString());
        assertEquals("{\"id\":\"platform\",\"type\":\"select\",\"value\":\"Android\"}", answers.get(3).toString());
        // A multiple-select value is a JSON array written as a string, holding only the checked
        // labels.
        assertEquals("[\"Arena\"]", answers.getJSONObject(4).getString("value"));
        assertEquals("multiple_select", answers.getJSONObject(4).getString("type"));

        // The web socket frame reaches the server separately from the form submission, so the test
        // waits for it.
        waitFor(() -> !aics.server.getReceivedFrames().isEmpty());
        JSONObject frame = aics.server.getReceivedFrames().get(0);
        assertEquals("FORM", frame.getString("content_type"));
        // form_id carries the chat message id "m-42", while formDetail.formId is the server's own
        // id for the form.
        assertEquals("m-42", frame.getString("form_id"));
        JSONObject detail = new JSONObject(frame.getString("content")).getJSONObject("formDetail");
        assertEquals("form-bug-1", detail.getString("formId"));
        // The reply content is readable text made of each label followed by its answer, starting
        // with the first field.
        assertTrue(detail.getString("formReplyContent").startsWith("Summary: Crash on login"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFieldPicksUploadsAndSubmitsTheFileUrl() throws Exception {
        // No service and no message id: the upload and submission need neither.
        FormCreateActivity activity = open("aics://form?formShowId=screenshot&language=en", null, false);
        View submit = activity.findViewById("t4f_aics_form_submit");
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        ViewGroup form = activity.findViewById("t4f_aics_form_container");
        // The first Button in the form belongs to the picture field and opens the device's file
        // chooser.
        views(form, Button.class).get(0).performClick();

        // The device's picker: the test answers its request with a picture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        List<String> types = Arrays.asList(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The picture field asks only for image types.
        assertTrue(types.contains("image/png") && !types.contains("video/mp4"));
        File shot = new File(activity.getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's result is delivered as the file URI of an 8×8 red PNG.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // The third TextView in the form, counting labels and buttons, shows the picked file's
        // name once it has been handled.
        TextView status = views(form, TextView.class).get(2);
        waitFor(() -> "shot.png".equals(status.getText().toString()));

        submit.performClick();
        waitFor(activity::isFinishing);
        // The answer value is a URL on the server where the uploaded file can be fetched back.
        JSONObject answer = aics.server.getSubmittedForms().get(0).getJSONArray("answers").getJSONObject(0);
        assertEquals("picture", answer.getString("type"));
        try (InputStream in = new URL(answer.getString("value")).openStream()) {
            byte[] uploaded = in.readAllBytes();
            // The first two bytes must be 0xFF then 0xD8, read here in little-endian order: the
            // upload was re-encoded as JPEG, as the assertion message says.
            assertEquals("a JPEG, compressed from the PNG", 0xD8FF, (uploaded[1] & 0xFF) << 8 | (uploaded[0] & 0xFF));
        }
    }

    @Test
    public void committedFormHasNoSubmitAndAnUnknownFormShowsRetry() throws Exception {
        // The link carries no language parameter, so the form is fetched in the host's game
        // language, German here.
        ConstantUtil.InitParams.gameLanguage = "de";
        FormCreateActivity committed = open("aics://form?formShowId=bug", "m-1", true);
        TextView title = committed.findViewById("t4f_aics_title");
        waitFor(() -> "Fehlerbericht".equals(title.getText().toString()));
        // A form that was already committed is shown without its submit button.
        assertEquals(View.GONE, committed.findViewById("t4f_aics_form_submit").getVisibility());

        // An unknown show id counts as a failed load, so, unlike the FAQ list's empty case, retry
        // is offered.
        FormCreateActivity unknown = open("aics://form?formShowId=none&language=en", null, false);
        View error = unknown.findViewById("t4f_aics_load_error_layout");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unknown.findViewById("t4f_aics_load_error_retry_btn").getVisibility());
    }
}
