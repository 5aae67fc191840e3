package com.draribex.plugin.adapters.base;

import com.draribex.plugin.utils.CoreFactory;

/**
 * Tells the decisions how many seconds of media the player holds ahead. A player adapter
 * replaces it with one that reads its player; without one, DEFAULT_BUFFER_S is reported (the
 * start value the start decision uses before its first reading).
 */
public class DefaultBufferService {

    public static final double DEFAULT_BUFFER_S = 5d;

    public final CoreFactory factory;

    public DefaultBufferService(CoreFactory factory) {
        this.factory = factory;
    }

    public double getCurrentBuffer() {
        return DEFAULT_BUFFER_S;
    }
}
