/*
 * Stand-in for the image picker library's base view for a row of the folder list.
 */
package com.ypx.imagepicker.views.base;

import android.content.Context;
import android.widget.LinearLayout;

public class PickerFolderItemView extends LinearLayout {

    public PickerFolderItemView(Context context) {
        super(context);
    }
}
