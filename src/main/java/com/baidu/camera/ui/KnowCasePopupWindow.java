/*
 * Inflates dialog_know_case into a full-width, content-high, focusable popup, which the caller
 * then shows.
 */
package com.baidu.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixravo.processingdoc.R;

/**
 * The ID-photo shooting tips. "知道了" closes it and is passed on to the listener, if any.
 */
public class KnowCasePopupWindow extends PopupWindow {
    public KnowCasePopupWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_know_case, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The transparent drawable leaves the layout's own background as the only one shown.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getContentView().findViewById(R.id.gotIt).setOnClickListener(v -> {
            // The popup is dismissed before the listener runs, so the listener always finds it
            // closed.
            dismiss();
            if (listener != null) listener.onClick(v);
        });
    }
}
