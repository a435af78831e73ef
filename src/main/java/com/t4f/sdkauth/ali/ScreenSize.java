/*
 * Computes the screen size in dp as a Point whose x and y are ordered to suit a requested
 * orientation. The height and width pixel counts are converted to dp, and the orientation constant
 * is then reduced to a Surface rotation that decides whether the two values are swapped.
 */
package com.t4f.sdkauth.ali;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Surface;

public class ScreenSize
{

    public Point compute(Activity activity, int screenOrientation)
    {
        final int sh = AppUtils.px2dp(activity, AppUtils.getPhoneHeightPixels(activity));
        final int sw = AppUtils.px2dp(activity, AppUtils.getPhoneWidthPixels(activity));
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // BEHIND is replaced by the activity's own requested orientation before it is classified.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            screenOrientation = activity.getRequestedOrientation();
        }

        // Landscape orientations map to a quarter turn, portrait ones to ROTATION_180,
        // anything else falls back to the display's current rotation.
        final int rot;
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            rot = Surface.ROTATION_90;
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            rot = Surface.ROTATION_180;
        } else {
            rot = rotation;
        }
        // Example: sw=360 and sh=640 with a LANDSCAPE orientation give ROTATION_90, which returns
        // (640, 360).
        switch (rot) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return new Point(sw, sh);
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return new Point(sh, sw);
            default:
                // Reached only when the display rotation falls outside the four Surface constants.
                return null;
        }
    }
}
