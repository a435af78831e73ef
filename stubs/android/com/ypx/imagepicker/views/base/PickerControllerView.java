/*
 * Stand-in for the image picker library's base view for a bar of the picker screens (title or bottom).
 */
package com.ypx.imagepicker.views.base;

import android.content.Context;
import android.widget.LinearLayout;

public class PickerControllerView extends LinearLayout {

    public PickerControllerView(Context context) {
        super(context);
    }
}
