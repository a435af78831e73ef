/*
 * Stand-in for the image picker library's selection settings; it only appears in
 * IPickerPresenter's signatures, as the stand-in has no picker screens that would pass it.
 */
package com.ypx.imagepicker.bean.selectconfig;

public class BaseSelectConfig {
}
