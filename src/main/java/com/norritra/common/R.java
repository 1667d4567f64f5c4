package com.norritra.common;

public final class R {
    private R() {
    }
}
