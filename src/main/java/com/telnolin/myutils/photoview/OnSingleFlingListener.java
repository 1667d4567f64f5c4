package com.telnolin.myutils.photoview;

import android.view.MotionEvent;

/**
 * A callback to be invoked when a fling gesture happens.
 *
 */
public interface OnSingleFlingListener {

    /**
     * A callback to receive a fling gesture.
     * <p>
     *
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *            along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *            along the y axis.
     * @return true if the listener has consumed the event, false otherwise.
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
