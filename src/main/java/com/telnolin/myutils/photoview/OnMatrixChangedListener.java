package com.telnolin.myutils.photoview;

import android.graphics.RectF;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface OnMatrixChangedListener {

	/**
	 * Callback for when the Matrix displaying the Drawable has changed. This could be because
	 * the View's bounds have changed, or the user has zoomed.
	 * 
	 * @param rect - Rectangle displaying the Drawable's new bounds.
	 */
	void onMatrixChanged(RectF rect);
}
