package com.dortarix.devtools.sidekey;

public final class R {
    private R() {
        // Is private to prevent instantiating
    }
}
