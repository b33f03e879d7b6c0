package com.alriria.googlesignin;

public final class R {
    private R() { /* no instances */ }
}
