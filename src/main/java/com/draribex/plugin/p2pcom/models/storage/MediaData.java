package com.draribex.plugin.p2pcom.models.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The segments stored for one media type of a video, by segment number. The map is sorted (so
 * the first key at or after a number is the nearest one) and is written from several threads.
 */
public class MediaData {

    public enum MediaType {
        VIDEO,
        AUDIO
    }

    public Map<Double, SegmentData> segmentsData;

    public MediaData() {
        this.segmentsData = new ConcurrentSkipListMap<>();
    }

    /**
     * "audio" gives AUDIO, anything else VIDEO.
     */
    public static MediaType parseMediaType(String mediaType) {
        if (mediaType.trim().equals("audio")) {
            return MediaType.AUDIO;
        }
        return MediaType.VIDEO;
    }
}
