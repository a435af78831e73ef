/*
 * Stand-in for the image picker library's base view for the controls of the crop screen.
 */
package com.ypx.imagepicker.views.base;

import android.content.Context;
import android.widget.LinearLayout;

public class SingleCropControllerView extends LinearLayout {

    public SingleCropControllerView(Context context) {
        super(context);
    }
}
