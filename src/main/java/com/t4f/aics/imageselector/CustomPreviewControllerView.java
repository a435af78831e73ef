/*
 * The controls of the picker's preview screen.
 */
package com.t4f.aics.imageselector;

import android.content.Context;

import com.ypx.imagepicker.views.base.PreviewControllerView;

public class CustomPreviewControllerView extends PreviewControllerView {

    public CustomPreviewControllerView(Context context) {
        super(context);
    }
}
