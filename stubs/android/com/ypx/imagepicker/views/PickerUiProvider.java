/*
 * Stand-in for the image picker library's view provider. Its defaults give the WX title bar,
 * bottom bar and folder item; the app gives the item, preview and crop views.
 */
package com.ypx.imagepicker.views;

import android.content.Context;

import com.ypx.imagepicker.views.base.PickerControllerView;
import com.ypx.imagepicker.views.base.PickerFolderItemView;
import com.ypx.imagepicker.views.base.PickerItemView;
import com.ypx.imagepicker.views.base.PreviewControllerView;
import com.ypx.imagepicker.views.base.SingleCropControllerView;
import com.ypx.imagepicker.views.wx.WXBottomBar;
import com.ypx.imagepicker.views.wx.WXFolderItemView;
import com.ypx.imagepicker.views.wx.WXTitleBar;

public abstract class PickerUiProvider {

    public PickerControllerView getTitleBar(Context context) {
        return new WXTitleBar(context);
    }

    public PickerControllerView getBottomBar(Context context) {
        return new WXBottomBar(context);
    }

    public PickerFolderItemView getFolderItemView(Context context) {
        return new WXFolderItemView(context);
    }

    public abstract PickerItemView getItemView(Context context);

    public abstract PreviewControllerView getPreviewControllerView(Context context);

    public abstract SingleCropControllerView getSingleCropControllerView(Context context);
}
