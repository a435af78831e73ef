/*
 * Stand-in for the image picker library's grid adapter; it only appears in IPickerPresenter's
 * signatures, as the stand-in has no picker screens.
 */
package com.ypx.imagepicker.adapter;

public class PickerItemAdapter {
}
