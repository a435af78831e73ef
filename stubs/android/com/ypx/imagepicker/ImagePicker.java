/*
 * Stand-in for the image picker library (a changed copy that no registry serves). It builds no
 * picker screens of its own: pick hands the choice to the device's own picker. See
 * builder/MultiPickerBuilder.
 */
package com.ypx.imagepicker;

import com.ypx.imagepicker.builder.MultiPickerBuilder;
import com.ypx.imagepicker.presenter.IPickerPresenter;

public class ImagePicker {

    public static MultiPickerBuilder withMulti(IPickerPresenter presenter) {
        return new MultiPickerBuilder(presenter);
    }
}
