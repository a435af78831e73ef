/*
 * Splits the screens' urls, such as aics://detail?id=3, into scheme, host and path, and the query
 * parameters.
 */
package com.t4f.aics.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class UrlParseUtil {

    /**
     * @return the url without its query and fragment, e.g. "aics://detail" for
     * "aics://detail?id=3"; an empty string for null.
     */
    public static String getUrlHostAndPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int end = url.length();
        for (char c : new char[]{'?', '#'}) {
            int index = url.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return url.substring(0, end);
    }

    /**
     * @return the decoded query parameters, or null when the url has no query.
     */
    public static Map<String, String> getUrlParams(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("?")) {
            return null;
        }
        Uri uri = Uri.parse(url);
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
