/*
 * Stand-in for the image picker library's WX-style folder row: the folder's name and the
 * indicator of the chosen folder.
 */
package com.ypx.imagepicker.views.wx;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ypx.imagepicker.views.base.PickerFolderItemView;

public class WXFolderItemView extends PickerFolderItemView {
    private final View indicator;

    public WXFolderItemView(Context context) {
        super(context);
        addView(new TextView(context), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        indicator = new View(context);
        addView(indicator, new LinearLayout.LayoutParams(24, 24));
    }

    public void setIndicatorColor(int color) {
        indicator.setBackgroundColor(color);
    }
}
