package com.evlarix.ageverifier;

public final class R {
    private R() {
        // no instances
    }
}
