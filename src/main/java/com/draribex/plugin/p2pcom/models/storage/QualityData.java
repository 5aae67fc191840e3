/*
 * Holds one quality of a segment, either as a whole byte array or as SubVideoData pieces, with a
 * size that SegmentData sums for memory use.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.util.ArrayList;

public class QualityData {

    public String qualityKey;

    public byte[] data;

    public String storageUrl;

    public long size;

    public ArrayList<SubVideoData> subData;

    public QualityData(String key) {
        this.data = null;
        this.size = 0;
        this.qualityKey = key;
        this.subData = new ArrayList<>();
    }

    /**
     * Here the size is declared up front, before any data is registered.
     */
    public QualityData(String key, long size) {
        this.qualityKey = key;
        this.size = size;
        this.data = null;
        this.subData = new ArrayList<>();
    }

    public void addSubData(SubVideoData sbData) {
        this.subData.add(sbData);
    }

    public byte[] getData() {
        return data;
    }

    public long getSize(){
        return this.size;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public ArrayList<SubVideoData> getSubData() {
        return subData;
    }

    /**
     * Keeps a copy of the array, so later changes by the caller do not reach it, and replaces any
     * size from the constructor with the array's length.
     */
    public void registerData(byte[] data) {
        this.data = data.clone();
        this.size = this.data.length;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }
}
