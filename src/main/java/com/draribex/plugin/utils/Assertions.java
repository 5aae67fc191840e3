package com.draribex.plugin.utils;

/**
 * Argument checks that fail with an unchecked exception.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
