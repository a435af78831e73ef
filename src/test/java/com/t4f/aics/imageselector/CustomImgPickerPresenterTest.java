/*
 * Checks the image picker presenter: its UI config must build title and bottom bars with the
 * expected labels, and displayImage must load a file into an ImageView either scaled to the given
 * size or at full size. Label checks count visible views whose text contains a string. The load
 * test writes a real PNG, and native graphics mode is needed so the decoded bitmap's size and
 * pixel colour are real.
 */
package com.t4f.aics.imageselector;

import static com.t4f.aics.AicsServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.views.PickerUiProvider;
import com.ypx.imagepicker.views.wx.WXBottomBar;
import com.ypx.imagepicker.views.wx.WXTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomImgPickerPresenterTest {

    /** How many shown views have this text. */
    private static int shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is a case-insensitive substring test on each view's text, and a ViewGroup
        // searches only children whose visibility is VISIBLE, so a hidden view counts as 0.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void uiConfigGivesTheStyledBars() {
        Context context = RuntimeEnvironment.getApplication();
        // The bars are built from the application context alone, without any activity.
        PickerUiProvider provider = new CustomImgPickerPresenter().getUiConfig(context).getPickerUiProvider();

        WXTitleBar titleBar = (WXTitleBar) provider.getTitleBar(context);
        assertEquals(1, shown(titleBar, "Pictures and videos"));
        assertEquals(1, shown(titleBar, "Back"));
        // The next-step label is expected in Chinese while the other labels are English.
        assertEquals(1, shown(titleBar, "下一步"));
        assertEquals("the folder arrow is hidden", 0, shown(titleBar, "▾"));
        assertEquals(1, shown((WXBottomBar) provider.getBottomBar(context), "Send"));
    }

    @Test
    public void displayImageLoadsTheItemThroughGlide() throws Exception {
        // The activity supplies a cache directory to write the file into and a context for the
        // ImageViews.
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(activity.getCacheDir(), "red.png");
        // A 40×20 solid red image, so any pixel read back from it must be red.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem(file.getPath(), null, "image/png");
        CustomImgPickerPresenter presenter = new CustomImgPickerPresenter();

        ImageView thumbnail = new ImageView(activity);
        // With size 10 and the thumbnail flag set, the loaded bitmap is expected to be 10 wide;
        // with the flag off, the second view keeps the source width of 40.
        presenter.displayImage(thumbnail, item, 10, true);
        ImageView full = new ImageView(activity);
        presenter.displayImage(full, item, 10, false);
        // Loading is asynchronous, so the test pumps the main looper until both views have a
        // drawable.
        waitFor(() -> thumbnail.getDrawable() != null && full.getDrawable() != null);

        Bitmap small = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(10, small.getWidth());
        // Pixel (5, 2) lies inside any bitmap at least 6 wide and 3 tall, so it checks the scaled
        // result's colour without depending on its exact height.
        assertEquals(Color.RED, small.getPixel(5, 2));
        assertEquals(40, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
    }
}
