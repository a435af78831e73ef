/*
 * Stand-in for the image picker library's base view for the controls of the preview screen.
 */
package com.ypx.imagepicker.views.base;

import android.content.Context;
import android.widget.LinearLayout;

public class PreviewControllerView extends LinearLayout {

    public PreviewControllerView(Context context) {
        super(context);
    }
}
