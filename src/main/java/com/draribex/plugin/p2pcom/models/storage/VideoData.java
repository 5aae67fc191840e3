package com.draribex.plugin.p2pcom.models.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media stored for one video, by media type.
 */
public class VideoData {
    public final String videoID;
    public Map<MediaData.MediaType, MediaData> mediasData;

    public VideoData(String videoID) {
        this.videoID = videoID;
        this.mediasData = new ConcurrentHashMap<>();
    }
}
