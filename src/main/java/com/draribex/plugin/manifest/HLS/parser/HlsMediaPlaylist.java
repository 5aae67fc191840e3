package com.draribex.plugin.manifest.HLS.parser;

import java.util.List;

/**
 * A media playlist: its first media sequence number and its segments, whose url is as written.
 */
public class HlsMediaPlaylist extends HlsPlaylist {
    public final long mediaSequence;
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, long mediaSequence, List<Segment> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.segments = segments;
    }

    public static class Segment {
        public final long durationUs;
        public final String url;

        public Segment(long durationUs, String url) {
            this.durationUs = durationUs;
            this.url = url;
        }
    }
}
