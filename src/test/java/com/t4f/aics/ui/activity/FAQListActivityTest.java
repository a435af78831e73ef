/*
 * Checks the FAQ list screen against the server's lists. Id 1 holds three entries, which are shown
 * and routed on tap; id 2 is empty and shows the error layout with no retry; a failed request
 * shows the error layout with a retry button that reloads. Each case opens the screen with a list
 * link and waits on the main looper for the asynchronous load.
 */
package com.t4f.aics.ui.activity;

import static com.t4f.aics.AicsServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.t4f.aics.AicsServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAQListActivityTest {
    @Rule
    public final AicsServerRule aics = new AicsServerRule();

    /**
     * Opens the screen the way handleUrlAction does, with the link in the "url" extra.
     */
    private FAQListActivity open(String url) {
        return Robolectric.buildActivity(FAQListActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void showsTheServersListAndRoutesATappedRow() throws Exception {
        FAQListActivity activity = open("aics://list?id=1");
        ListView list = activity.findViewById("t4f_aics_faqListView");
        // List 1 on the server has three entries; the wait ends once all of them are in the
        // adapter.
        waitFor(() -> list.getAdapter().getCount() == 3);

        assertEquals("Account help", ((TextView) activity.findViewById("t4f_aics_title")).getText().toString());
        assertEquals(View.GONE, activity.findViewById("t4f_aics_loading_layout").getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        // Each row view is a TextView holding the question title.
        assertEquals("How do I bind my account?", ((TextView) row).getText().toString());

        // A tap routes the entry's link through the detail screen, passing on its full URL.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FAQDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aics://detail?id=11", next.getStringExtra("url"));
    }

    @Test
    public void emptyListShowsNoDataWithoutRetry() throws Exception {
        // List 2 exists but has no entries, so its title still loads while the body shows the
        // error layout.
        FAQListActivity activity = open("aics://list?id=2");
        View error = activity.findViewById("t4f_aics_load_error_layout");
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // An empty result is not a failure, so no retry is offered.
        assertEquals(View.GONE, activity.findViewById("t4f_aics_load_error_retry_btn").getVisibility());
        assertEquals("Payment questions", ((TextView) activity.findViewById("t4f_aics_title")).getText().toString());
    }

    @Test
    public void failedRequestShowsRetryAndRetryReloads() throws Exception {
        // Stopping the server before the screen opens makes the first request fail.
        aics.server.stop();
        FAQListActivity activity = open("aics://list?id=1");
        View error = activity.findViewById("t4f_aics_load_error_layout");
        View retry = activity.findViewById("t4f_aics_load_error_retry_btn");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // start() builds a new server and resets every InitParams field, including serverUrl,
        // before the retry is tapped.
        aics.start();
        retry.performClick();
        ListView list = activity.findViewById("t4f_aics_faqListView");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }
}
