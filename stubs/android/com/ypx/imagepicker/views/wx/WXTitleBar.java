/*
 * Stand-in for the image picker library's WX-style title bar: back icon and text, the title with
 * its folder arrow, and the complete button.
 */
package com.ypx.imagepicker.views.wx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ypx.imagepicker.views.base.PickerControllerView;

public class WXTitleBar extends PickerControllerView {
    private final ImageView backIcon;
    private final TextView backText;
    private final TextView title;
    private final TextView arrow;
    private final TextView complete;

    public WXTitleBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        backIcon = new ImageView(context);
        backText = new TextView(context);
        title = new TextView(context);
        arrow = new TextView(context);
        arrow.setText("▾");
        complete = new TextView(context);
        addView(backIcon);
        addView(backText);
        addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(arrow);
        addView(complete);
    }

    public void setBackIconID(int resId) {
        backIcon.setImageResource(resId);
    }

    public void setBackText(String text) {
        backText.setText(text);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void centerTitle() {
        title.setGravity(Gravity.CENTER);
    }

    public void setShowArrow(boolean show) {
        arrow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Whether a tap on the title opens the folder list. */
    public void setCanToggleFolderList(boolean canToggle) {
        title.setClickable(canToggle);
    }

    public void setCompleteText(String text) {
        complete.setText(text);
    }

    /** The complete button's background while nothing is chosen, and once something is. */
    public void setCompleteBackground(Drawable unselected, Drawable selected) {
        StateListDrawable background = new StateListDrawable();
        if (selected != null) {
            background.addState(new int[]{android.R.attr.state_enabled}, selected);
        }
        if (unselected != null) {
            background.addState(new int[0], unselected);
        }
        complete.setBackground(background);
    }

    /** The complete button's text colour once something is chosen, and while nothing is. */
    public void setCompleteTextColor(int selectedColor, int unselectedColor) {
        complete.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_enabled}, {}}, new int[]{selectedColor, unselectedColor}));
    }
}
