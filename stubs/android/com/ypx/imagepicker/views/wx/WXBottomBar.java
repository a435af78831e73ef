/*
 * Stand-in for the image picker library's WX-style bottom bar and its preview button.
 */
package com.ypx.imagepicker.views.wx;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ypx.imagepicker.views.base.PickerControllerView;

public class WXBottomBar extends PickerControllerView {
    private final TextView preview;

    public WXBottomBar(Context context) {
        super(context);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        preview = new TextView(context);
        addView(preview);
    }

    public void setPreviewText(String text) {
        preview.setText(text);
    }

    public void setPreviewBtnBackground(int resId) {
        preview.setBackgroundResource(resId);
    }
}
