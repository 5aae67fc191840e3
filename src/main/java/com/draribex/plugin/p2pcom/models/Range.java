package com.draribex.plugin.p2pcom.models;

/**
 * Models for range request struct
 */
public class Range implements Comparable<Range> {
    /**
     * The bounds are inclusive. When end is given, size is end - start + 1, so start 100 and end
     * 199 give size 100.
     */
    public Long start;
    public Long end;
    public Long size;

    /**
     * Constructor for Range
     * @param start Start of range
     * @param end End of range
     */
    public Range(Long start, Long end) {
        this.start = start;
        this.end = end;
        // A null end leaves size null, and start is not checked here.
        if (end != null) {
            this.size = this.end - start + 1;
        }
        else {
            this.size = null;
        }
    }

    /**
     * Getter of end attribute
     * @return Long corresponding to end
     */
    public Long getEnd() {
        return end;
    }

    /**
     * Getter for the size attribute.
     * @return Long corresponding to size
     */
    public Long getSize() {
        return size;
    }

    /**
     * Getter of start attribute
     * @return Long corresponding to start
     */
    public Long getStart() {
        return start;
    }

    /**
     * Setter of end attribute
     * @param end New value of end
     */
    public void setEnd(Long end) {
        this.end = end;
        // This fills size only while it is still null. An existing size is kept when end changes.
        if (this.size == null && this.end != null && this.start != null) {
            this.size = this.end - this.start + 1;
        }
    }

    /**
     * Setter for the size attribute
     * @param size New value for the size
     */
    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Setter of start attribute
     * @param start New value of start
     */
    public void setStart(Long start) {
        this.start = start;
    }

    /**
     * Method to compare ranges, useful to get them in order
     * @param o Other range we want to compare
     * @return 1 if this is greater, -1 if less,  0 if both are equal
     */
    @Override
    public int compareTo(Range o) {
        // Ordering uses start only. Both starts must be non-null or unboxing throws
        // NullPointerException.
        long toCompare = o.getStart();
        return this.start.compareTo(toCompare);
    }
}
