/*
 * Stand-in for the HtmlSpanner library (HTML to Android spans), which no registry serves. It hands
 * on to android.text.Html, so links become URLSpans; the head of the document (title, style) is
 * left out, as it is not shown.
 */
package com.t4f.aics.thirdtool.htmlspanner;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;

public class HtmlSpanner {

    public Spannable fromHtml(String html) {
        String body = html.replaceAll("(?is)<head>.*?</head>", "");
        return new SpannableString(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
    }
}
