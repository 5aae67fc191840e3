/*
 * Describes one piece of a segment by its start, end, size and bytes.
 */
package com.draribex.plugin.p2pcom.models.storage;

public class SubVideoData implements Comparable<SubVideoData> {
    public Long start;

    public Long end;

    public long size;

    public byte[] data;

    /**
     * The array is kept as given, not copied, unlike QualityData.registerData.
     */
    public SubVideoData(long start, long end, long size, byte[] data) {
        this.start = start;
        this.end = end;
        this.size = size;
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public Long getEnd() {
        return end;
    }

    public long getSize() {
        return size;
    }

    public long getStart() {
        return start;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    /**
     * Orders pieces by start, ascending: a piece starting at 0 sorts before one starting at 500,
     * since the result is negative.
     */
    @Override
    public int compareTo(SubVideoData o) {
        long other = o.getStart();
        return this.start.compareTo(other);
    }
}
