/*
 * Stand-in for the image picker library's grid reload hook; it only appears in IPickerPresenter's
 * signatures.
 */
package com.ypx.imagepicker.data;

public interface IReloadExecutor {
}
