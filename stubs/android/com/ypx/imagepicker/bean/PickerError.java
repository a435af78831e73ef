/*
 * Stand-in for the image picker library's failure reasons.
 */
package com.ypx.imagepicker.bean;

public enum PickerError {
    /** The player left the picker without a choice. */
    CANCEL,
    /** A chosen file could not be read. */
    OTHER,
}
