/*
 * Asks for the Android 13 POST_NOTIFICATIONS permission at most once while a private
 * SharedPreferences flag persists, writing that flag just before the first request.
 * requestPermission checks the flag, then the current grant, then requests either through the
 * AndroidX activity result registry for an AppCompatActivity or through the platform
 * requestPermissions call. It returns false only for a null activity; every other path returns
 * true, whether or not a dialog appeared or the user granted. Callers share one instance through
 * getInstance.
 */
package com.t4f.push.firebase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class FirebasePush {
    private final static String Tag = "FirebasePush";
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private final static FirebasePush mFirebaseMessage = new FirebasePush();
    private FirebasePush(){}

    public static FirebasePush getInstance() {
        return mFirebaseMessage;
    }

    /**
     * spName serves as both the preferences file name and the result registry key.
     */
    private String spName = "tgs.firebase.push";
    private String spKey = "isRequested";
    public boolean requestPermission(Activity activity) {
        if (activity == null) {
            Log.d(Tag, "Fail request firebase push permission while activity is invalid.");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Once the flag is set no request is repeated, even after a denial.
            if (getNotificationRequestStatus(activity)) {
                Log.d(Tag, "already request permission POST_NOTIFICATIONS");
                return true;
            }
            // The grant is checked before the flag is written, so an already granted permission
            // never sets it.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ) {
                Log.d(Tag, "Not need request firebase push permission while POST_NOTIFICATIONS granted.");
                return true;
            } else if (activity instanceof AppCompatActivity){
                Log.d(Tag, "Request firebase push permission while activity is compat activity");
                saveNotificationRequestStatus(activity);
                ((AppCompatActivity)activity).getActivityResultRegistry().register(spName, new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        Log.d(Tag, "Grand permission.");
                    } else {
                        Log.d(Tag, "Deny grand permission.");
                    }
                }).launch(Manifest.permission.POST_NOTIFICATIONS);
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Log.d(Tag, "Directly request firebase push permission.");
                saveNotificationRequestStatus(activity);
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1100);
                return true;
            }
        } else {
            Log.d(Tag, "Not need request firebase push permission while less than android 13.");
            return true;
        }
        Log.d(Tag, "Not need request firebase push permission."+activity+" "+Build.VERSION.SDK_INT);
        return true;
    }

    private void saveNotificationRequestStatus(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(spName,Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(spKey,true);
        // commit writes synchronously, so the flag is stored before the permission dialog is
        // launched.
        editor.commit();
        Log.d(Tag,"saveNotificationRequestStatus.");
    }

    private boolean getNotificationRequestStatus(Activity activity) {
        if (activity == null) {
            return false;
        }
        SharedPreferences sp = activity.getSharedPreferences(spName,Context.MODE_PRIVATE);
        if (sp == null) {
            return false;
        }
        // Defaults to false when no request has been recorded.
        boolean isRequested = sp.getBoolean(spKey,false);
        Log.d(Tag,"getNotificationRequestStatus:"+isRequested);
        return isRequested;
    }
}
