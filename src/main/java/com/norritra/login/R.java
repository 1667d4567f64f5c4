package com.norritra.login;

public final class R {
    private R() {
    }
}
