/*
 * Stand-in for the image picker library's look: colours, folder list placement, and the provider
 * of its views.
 */
package com.ypx.imagepicker.views;

public class PickerUiConfig {
    // The colours and the folder list's placement are for the library's own screens, which the
    // stand-in doesn't have.

    private PickerUiProvider pickerUiProvider;

    public void setShowStatusBar(boolean showStatusBar) {
    }

    public void setThemeColor(int themeColor) {
    }

    public void setStatusBarColor(int statusBarColor) {
    }

    public void setPickerBackgroundColor(int pickerBackgroundColor) {
    }

    public void setFolderListOpenDirection(int folderListOpenDirection) {
    }

    public void setFolderListOpenMaxMargin(int folderListOpenMaxMargin) {
    }

    public PickerUiProvider getPickerUiProvider() {
        return pickerUiProvider;
    }

    public void setPickerUiProvider(PickerUiProvider pickerUiProvider) {
        this.pickerUiProvider = pickerUiProvider;
    }
}
