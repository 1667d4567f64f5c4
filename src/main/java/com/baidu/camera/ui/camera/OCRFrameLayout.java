/*
 * Stacks every child over the full area of this layout, like a frame whose children all fill it.
 * onMeasure measures each child against the incoming size, and onLayout then places each child at
 * this view's full bounds. Both passes read the children through getChildCount and getChildAt, so
 * child order is only drawing order.
 */
package com.baidu.camera.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class OCRFrameLayout extends ViewGroup {
    public OCRFrameLayout(Context context) {
        super(context);
    }

    public OCRFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttrs(attrs);
    }

    public OCRFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        parseAttrs(attrs);
    }

    private void parseAttrs(AttributeSet attrs) {
    }

    // Every child is laid out over the whole area of this layout.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at this view's own size, in its coordinates, so they overlap
        // completely and child margins and gravity play no part.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int left = 0;
            int top = 0;
            int right = r - l;
            int bottom = b - t;

            view.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets a default measured size first; the setMeasuredDimension call below overrides it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // measureChild still applies the child's layout params and this view's padding, so a
            // MATCH_PARENT child gets exactly widthSize minus padding.
            measureChild(view,
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }

        // The wanted size passed in is the spec size itself, so every mode resolves to it; an
        // UNSPECIFIED spec of size 0 gives 0.
        setMeasuredDimension(
                resolveSize(widthSize, widthMeasureSpec),
                resolveSize(heightSize, heightMeasureSpec));
    }
}
