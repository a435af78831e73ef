/*
 * Stand-in for the image picker library's language helper (the library is a changed copy that no
 * registry serves): it gives the Locale for a game language such as "en", "zh-CN" or "pt_BR".
 */
package com.ypx.imagepicker.utils;

import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtil {

    /**
     * @return the language's Locale, or the device's default for an empty one
     */
    public static Locale switch2SystemLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return Locale.getDefault();
        }
        String[] parts = language.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
