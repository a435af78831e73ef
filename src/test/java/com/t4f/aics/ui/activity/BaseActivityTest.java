package com.t4f.aics.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.t4f.aics.AicsServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public final AicsServerRule aics = new AicsServerRule();

    @Test
    public void handleUrlActionRoutesEachKindOfLink() {
        // The screen opens on a list link only because it needs one to start; its own load has no
        // effect on the intents checked below.
        FAQListActivity activity = Robolectric.buildActivity(FAQListActivity.class,
                new Intent().putExtra("url", "aics://list?id=1")).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.handleUrlAction("aics://detail?id=11", "", false);
        // Each handleUrlAction call starts exactly one activity, so the intents are read back one
        // by one in call order.
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(FAQDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("aics://detail?id=11", detail.getStringExtra("url"));

        // The URL is passed on unchanged, fragment included.
        activity.handleUrlAction("aics://list?id=2#top", "", false);
        Intent list = shadow.getNextStartedActivity();
        assertEquals(FAQListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("aics://list?id=2#top", list.getStringExtra("url"));

        // For form links, the message id and committed flag are passed on to the form screen.
        activity.handleUrlAction("aics://form?formShowId=bug", "m-1", true);
        Intent form = shadow.getNextStartedActivity();
        assertEquals(FormCreateActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("m-1", form.getStringExtra("message_id_with_form"));
        assertTrue(form.getBooleanExtra("form_is_committed", false));
        // An empty message id leaves that extra out entirely, but the committed flag is always
        // set.
        activity.handleUrlAction("aics://form?formShowId=bug", "", false);
        form = shadow.getNextStartedActivity();
        assertFalse(form.hasExtra("message_id_with_form"));
        assertTrue(form.hasExtra("form_is_committed"));

        // An https URL is not routed in-app even when it contains an aics link further along; it
        // becomes a VIEW intent with no target component, for the system to resolve.
        activity.handleUrlAction("https://help.example.com/aics://detail", "", false);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://help.example.com/aics://detail"), browser.getData());
        assertNull(browser.getComponent());
    }

    /**
     * The getters parse the query string and fall back when a parameter is missing or empty.
     */
    @Test
    public void urlParametersFallBackAsDocumented() {
        FAQListActivity activity = Robolectric.buildActivity(FAQListActivity.class,
                new Intent().putExtra("url", "aics://list?id=1")).setup().get();
        assertEquals("12", activity.getUrlParamId("aics://detail?id=12&language=de"));
        assertEquals("", activity.getUrlParamId("aics://detail"));
        assertEquals("de", activity.getUrlParamLanguage("aics://form?formShowId=bug&language=de"));
        // An empty language value gives "en" rather than "".
        assertEquals("en", activity.getUrlParamLanguage("aics://form?formShowId=bug&language="));
        assertEquals("bug", activity.getUrlParamFormShowId("aics://form?formShowId=bug"));
        assertEquals("", activity.getUrlParamFormShowId("aics://form?id=3"));
    }
}
