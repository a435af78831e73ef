/*
 * Looks up this package's resources by name, so the screens name their layouts, views, strings
 * and styles instead of using R.
 */
package com.t4f.aics.utils;

import android.content.Context;

public class ResourceUtil {

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    /**
     * @return the string, or an empty string when there is none by that name.
     */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id != 0 ? context.getString(id) : "";
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
