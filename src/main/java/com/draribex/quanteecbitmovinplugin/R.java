package com.draribex.quanteecbitmovinplugin;

public final class R {
    private R() {
        // Empty
    }
}
