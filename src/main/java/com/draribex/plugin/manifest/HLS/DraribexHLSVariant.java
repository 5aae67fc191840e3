package com.draribex.plugin.manifest.HLS;

import com.draribex.plugin.manifest.DraribexSegment;

import java.util.ArrayList;

/**
 * A variant or rendition of an HLS master playlist, with the segments of its media playlist.
 */
public class DraribexHLSVariant {
    public String mediaType;
    public int quality;
    public String url;
    public int bitrate;
    public int height;
    public int width;
    public long mediaSequence;
    public ArrayList<DraribexSegment> segments;

    public DraribexHLSVariant(String mediaType, int quality, String url, int bitrate, int height, int width) {
        this.mediaType = mediaType;
        this.quality = quality;
        this.url = url;
        this.bitrate = bitrate;
        this.height = height;
        this.width = width;
        this.segments = new ArrayList<DraribexSegment>();
    }

    public void setMediaSequence(long mediaSequence) {
        this.mediaSequence = mediaSequence;
    }

    /**
     * A live media playlist is parsed again on every refresh, so a segment number already held is
     * not added twice.
     */
    public void addSegment(DraribexHLSSegment segment) {
        for (DraribexSegment held : segments) {
            if (held.getSegmentNum() == segment.getSegmentNum()) {
                return;
            }
        }
        segments.add(segment);
    }

    public int getQuality() {
        return quality;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getUrl() {
        return url;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        return mediaType + " " + quality + " " + bitrate + " " + width + "x" + height + " " + url + " (" + segments.size() + " segments)";
    }
}
