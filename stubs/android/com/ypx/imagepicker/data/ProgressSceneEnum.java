/*
 * Stand-in for the image picker library's progress scenes.
 */
package com.ypx.imagepicker.data;

public enum ProgressSceneEnum {
    loadMediaItem,
    crop,
}
