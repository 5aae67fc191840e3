package com.draribex.plugin.core.services;

import com.draribex.plugin.core.models.InputRequest;

/**
 * Checks a segment received from a peer before it is used (only when the validateData setting
 * is on): the data must be complete and its container structure must hold, that is every
 * 188-byte MPEG-TS packet starting with the sync byte, or ISO-BMFF boxes exactly filling it.
 */
public class VerifyDataService {

    private static final int TS_PACKET_SIZE = 188;
    private static final byte TS_SYNC_BYTE = 0x47;

    public boolean run(InputRequest inputRequest, byte[] data, int length) {
        if (data == null || length <= 0 || data.length != length) {
            return false;
        }
        if (data[0] == TS_SYNC_BYTE) {
            if (length % TS_PACKET_SIZE != 0) {
                return false;
            }
            for (int i = 0; i < length; i += TS_PACKET_SIZE) {
                if (data[i] != TS_SYNC_BYTE) {
                    return false;
                }
            }
            return true;
        }
        // ISO-BMFF: each box starts with its 32-bit size (1 means a 64-bit size follows, 0 means
        // up to the end).
        long offset = 0;
        while (offset < length) {
            if (offset + 8 > length) {
                return false;
            }
            long size = readUInt32(data, (int) offset);
            if (size == 1) {
                if (offset + 16 > length) {
                    return false;
                }
                size = (readUInt32(data, (int) offset + 8) << 32) | readUInt32(data, (int) offset + 12);
            } else if (size == 0) {
                size = length - offset;
            }
            if (size < 8) {
                return false;
            }
            offset += size;
        }
        return offset == length;
    }

    private static long readUInt32(byte[] data, int position) {
        return ((data[position] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16)
                | ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
    }
}
