package com.telnolin.myutils.photoview;

import android.widget.ImageView;

/**
 * Interface definition for a callback to be invoked when the user taps outside the Photo.
 *
 */
public interface OnOutsidePhotoTapListener {
    /**
     * A callback to receive a callback when the user taps outside a photo
     *
     * @param imageView - ImageView the user tapped.
     */
    void onOutsidePhotoTap(ImageView imageView);
}
