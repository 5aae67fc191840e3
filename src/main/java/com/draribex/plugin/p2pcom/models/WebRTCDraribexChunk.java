package com.draribex.plugin.p2pcom.models;

import java.util.Date;

/**
 * One data frame of a client request. A chunk is created "waiting" and becomes "received" once
 * its frame has arrived, with the frame's payload and absolute byte start.
 */
public class WebRTCDraribexChunk {
    public final int index;
    public String status;
    public byte[] data;
    public long size;
    public long byteStart;
    public Date startDate;
    public Date endDate;

    public WebRTCDraribexChunk(int index) {
        this.index = index;
        this.status = "waiting";
        this.startDate = new Date();
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getByteStart() {
        return byteStart;
    }

    public void setByteStart(long byteStart) {
        this.byteStart = byteStart;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
