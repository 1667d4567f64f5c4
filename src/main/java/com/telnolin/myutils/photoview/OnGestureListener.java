/*
 * Package-private callbacks for drag, fling and scale gestures, with two scale overloads.
 */
package com.telnolin.myutils.photoview;

interface OnGestureListener {
	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX, float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);

	/**
	 * Same as the three-argument onScale, plus dx and dy like onDrag's.
	 */
	void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy);
}
