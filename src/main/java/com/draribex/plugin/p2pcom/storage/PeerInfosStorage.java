/*
 * Holds this peer's own state as public fields with plain getters and setters, for other parts to
 * read and write. The one piece of logic is the upload history: addLastUpload appends and trims
 * from the front, so lastUploads keeps only the newest lastUploadsKept entries. Only addLastUpload
 * is synchronized; the plain fields and the list itself can be reached without that lock.
 */
package com.draribex.plugin.p2pcom.storage;

import java.util.Date;
import java.util.LinkedList;

/**
 * This peer's own state: its tracker uuid and group, what it has downloaded and announced, its
 * measured speeds, and its last uploads to other peers.
 */
public class PeerInfosStorage {
    /**
     * Number of uploads kept in lastUploads.
     */
    public int lastUploadsKept = 10;

    /**
     * Starts as an empty string rather than null, so getUuid returns a non-null value until
     * setUuid is given null.
     */
    public String uuid = "";
    public String group = "";
    /**
     * Stays -1 until setGroupTargetQuality is called.
     */
    public int groupTargetQuality = -1;
    public boolean mustReaffectGroup;
    public boolean hasBeenInGroup;
    /**
     * These two dates have setters but no getters here, and stay null until set.
     */
    public Date joinedDate;
    public Date lastGroupRequest;
    /**
     * The numeric state starts at 0 until its setter is called.
     */
    public double download;
    public double upload;
    public double segmentNumber;
    public double audioSegmentNumber;
    public double sendableSegments;
    public double bitrate;
    public int videoDurationDownloaded;
    /**
     * The reference is final, so the list object is never replaced; only its contents change, and
     * addLastUpload trims them.
     */
    public final LinkedList<Upload> lastUploads = new LinkedList<>();

    /**
     * One upload to a peer: its speed in bits per second, from start to end.
     */
    public static class Upload {
        public final String peerID;
        public final long bitsPerSecond;
        public final Date start;
        public final Date end;

        public Upload(String peerID, long bitsPerSecond, Date start, Date end) {
            this.peerID = peerID;
            this.bitsPerSecond = bitsPerSecond;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Appends the newest upload at the end, then removes from the front (the oldest) until the
     * size is back within lastUploadsKept. Example: with lastUploadsKept 10 and 10 entries stored,
     * an 11th call adds it and removes the first one, leaving 10. With lastUploadsKept at 0, each
     * call leaves the list empty.
     */
    public synchronized void addLastUpload(String peerID, long bitsPerSecond, Date start, Date end) {
        lastUploads.add(new Upload(peerID, bitsPerSecond, start, end));
        // A while rather than an if, so after lastUploadsKept is lowered, a single call trims the
        // list down to the new limit.
        while (lastUploads.size() > lastUploadsKept) {
            lastUploads.removeFirst();
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getGroupTargetQuality() {
        return groupTargetQuality;
    }

    public void setGroupTargetQuality(int groupTargetQuality) {
        this.groupTargetQuality = groupTargetQuality;
    }

    public boolean isMustReaffectGroup() {
        return mustReaffectGroup;
    }

    public void setMustReaffectGroup(boolean mustReaffectGroup) {
        this.mustReaffectGroup = mustReaffectGroup;
    }

    public boolean isHasBeenInGroup() {
        return hasBeenInGroup;
    }

    public void setHasBeenInGroup(boolean hasBeenInGroup) {
        this.hasBeenInGroup = hasBeenInGroup;
    }

    public void setJoinedDate(Date joinedDate) {
        this.joinedDate = joinedDate;
    }

    public void setLastGroupRequest(Date lastGroupRequest) {
        this.lastGroupRequest = lastGroupRequest;
    }

    public double getDownload() {
        return download;
    }

    public void setDownload(double download) {
        this.download = download;
    }

    public double getUpload() {
        return upload;
    }

    public void setUpload(double upload) {
        this.upload = upload;
    }

    public double getSegmentNumber() {
        return segmentNumber;
    }

    public void setSegmentNumber(double segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public double getAudioSegmentNumber() {
        return audioSegmentNumber;
    }

    public void setAudioSegmentNumber(double audioSegmentNumber) {
        this.audioSegmentNumber = audioSegmentNumber;
    }

    public double getSendableSegments() {
        return sendableSegments;
    }

    public void setSendableSegments(double sendableSegments) {
        this.sendableSegments = sendableSegments;
    }

    public double getBitrate() {
        return bitrate;
    }

    public void setBitrate(double bitrate) {
        this.bitrate = bitrate;
    }

    public int getVideoDurationDownloaded() {
        return videoDurationDownloaded;
    }

    public void setVideoDurationDownloaded(int videoDurationDownloaded) {
        this.videoDurationDownloaded = videoDurationDownloaded;
    }
}
