package com.telnolin.myutils.photoview;

/**
 * scaleFactor is relative to the previous scale, not an absolute zoom.
 */
public interface OnScaleChangedListener {

	/**
	 * Callback for when the scale changes
	 * 
	 * @param scaleFactor the relative factor scaled
     * @param px focus point X
     * @param py focus point Y
	 */
	void onScaleChange(float scaleFactor, float px, float py);
}
