package com.norritra.baiduocr;

public final class R {
    private R() {
    }
}
