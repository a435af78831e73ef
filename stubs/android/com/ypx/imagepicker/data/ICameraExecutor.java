/*
 * Stand-in for the image picker library's camera hook; it only appears in IPickerPresenter's
 * signatures.
 */
package com.ypx.imagepicker.data;

public interface ICameraExecutor {
}
