package com.draribex.plugin.p2pcom.models.storage;

/**
 * One preallocated block of MediaStorage's memory reservation pool (blockSize bytes).
 */
public class VideoBlock {
    public final byte[] block = new byte[15900];
}
