/*
 * Stand-in for the image picker library's base view for a cell of the picture grid.
 */
package com.ypx.imagepicker.views.base;

import android.content.Context;
import android.widget.LinearLayout;

public class PickerItemView extends LinearLayout {

    public PickerItemView(Context context) {
        super(context);
    }
}
