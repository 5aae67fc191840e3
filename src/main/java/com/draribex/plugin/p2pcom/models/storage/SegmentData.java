/*
 * Groups the qualities of one segment under integer keys and records when the segment was created.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.util.Date;
import java.util.HashMap;

public class SegmentData {

    public HashMap<Integer, QualityData> qualitiesData;

    public Date createdAt;

    public SegmentData() {
        this.qualitiesData = new HashMap<>();
        this.createdAt = new Date();
    }

    /**
     * Sums each quality's size field, which may be a declared size rather than the bytes actually
     * held.
     */
    public long getMemoryUsage() {
        long bytesUsed = 0;

        for (Integer key : qualitiesData.keySet()) {
            bytesUsed += qualitiesData.get(key).getSize();
        }

        return bytesUsed;
    }
}
