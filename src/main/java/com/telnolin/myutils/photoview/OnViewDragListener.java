package com.telnolin.myutils.photoview;

/**
 * Same signature as OnGestureListener.onDrag, but public for outside callers.
 */
public interface OnViewDragListener {

    /**
     * A callback to receive where the user dragged
     * 
     * @param dx - The change of the coordinates in the x-direction
	 * @param dy - The change of the coordinates in the y-direction
     */
    void onDrag(float dx, float dy);
}
