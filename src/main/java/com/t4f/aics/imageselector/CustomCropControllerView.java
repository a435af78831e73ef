/*
 * The controls of the picker's crop screen.
 */
package com.t4f.aics.imageselector;

import android.content.Context;

import com.ypx.imagepicker.views.base.SingleCropControllerView;

public class CustomCropControllerView extends SingleCropControllerView {

    public CustomCropControllerView(Context context) {
        super(context);
    }
}
