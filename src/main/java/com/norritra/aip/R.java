package com.norritra.aip;

public final class R {
    private R() {
    }
}
