package com.draribex.plugin.core.models;

import java.util.Date;

/**
 * What a loader brought back for one sub-request: the bytes and when the transfer started and
 * ended.
 */
public class DraribexRequestResult {

    public boolean success;
    public Date startDate;
    public Date endDate;
    public long totalBytes;
    public long loadedBytes;
    public byte[] data;

    public DraribexRequestResult(boolean success, Date startDate, Date endDate, long totalBytes, long loadedBytes, byte[] data) {
        this.success = success;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalBytes = totalBytes;
        this.loadedBytes = loadedBytes;
        this.data = data;
    }

    /**
     * Bandwidth of the transfer in bits per second: loaded bytes × 8 over the transfer time. A
     * transfer timed at 0 ms counts as 1 ms. For example, 500,000 bytes in 2 s give 2,000,000.
     */
    public long estimatedBandwidth() {
        if (startDate == null || endDate == null) {
            return 0;
        }
        long durationMs = Math.max(1, endDate.getTime() - startDate.getTime());
        return loadedBytes * 8L * 1000L / durationMs;
    }

    public byte[] getData() {
        return data;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
