/*
 * Single-method callback, so the host can receive taps from the grid.
 */
package com.ixlerel.dev739608.app942202;

/**
 * Told which photo of the gallery grid was tapped, by its adapter position.
 */
public interface OnPhotoClickListener {

    void onPhotoClick(int position);
}
