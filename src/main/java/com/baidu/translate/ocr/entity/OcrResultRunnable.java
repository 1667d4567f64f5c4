/*
 * Wraps a result and its callback so that OcrResultDispatcher.dispatch runs later, on whichever
 * thread executes this Runnable.
 */
package com.baidu.translate.ocr.entity;

import com.baidu.translate.ocr.OcrCallback;

final class OcrResultRunnable implements Runnable {
    private OcrResult result;
    private OcrCallback callback;

    OcrResultRunnable(OcrResult result, OcrCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void run() {
        OcrResultDispatcher.dispatch(this.result, this.callback);
    }
}
