package com.norritra.pay;

public final class R {
    private R() {
    }
}
