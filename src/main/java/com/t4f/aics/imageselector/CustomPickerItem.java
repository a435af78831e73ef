/*
 * A cell of the picker's picture grid.
 */
package com.t4f.aics.imageselector;

import android.content.Context;

import com.ypx.imagepicker.views.base.PickerItemView;

public class CustomPickerItem extends PickerItemView {

    public CustomPickerItem(Context context) {
        super(context);
    }
}
