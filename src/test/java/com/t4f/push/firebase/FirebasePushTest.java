/*
 * Checks FirebasePush.getInstance().requestPermission under Robolectric. It asks for
 * POST_NOTIFICATIONS with request code 1100 and records in the 'tgs.firebase.push' preferences
 * that it asked. After that it returns true without asking again. A permission already granted is
 * neither asked for nor recorded, and a null activity gives false.
 */
package com.t4f.push.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

    @Test
    public void asksOnceAndRemembersThatItAsked() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(FirebasePush.getInstance().requestPermission(activity));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(1100, request.requestCode);
        assertTrue(activity.getSharedPreferences("tgs.firebase.push", Context.MODE_PRIVATE)
                .getBoolean("isRequested", false));

        // The second call still returns true, but the last request is the same object, so nothing
        // new was asked.
        assertTrue(FirebasePush.getInstance().requestPermission(activity));
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void startedCompatActivityIsAsked() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity needs an AppCompat theme when it is created, so the theme is set
        // before setup.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();

        assertTrue(FirebasePush.getInstance().requestPermission(activity));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionIsNotAskedFor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Granted up front, so requestPermission has nothing to ask.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(FirebasePush.getInstance().requestPermission(activity));
        // No request and no flag: the flag is written only when a request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.getSharedPreferences("tgs.firebase.push", Context.MODE_PRIVATE)
                .getBoolean("isRequested", false));
    }

    @Test
    public void nullActivityGivesFalse() {
        assertFalse(FirebasePush.getInstance().requestPermission(null));
    }
}
