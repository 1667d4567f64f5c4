package com.norritra.pdf;

public final class R {
    private R() {
    }
}
