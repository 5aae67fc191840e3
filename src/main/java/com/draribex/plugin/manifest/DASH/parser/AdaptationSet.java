package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * An MPD AdaptationSet. type: 1 audio, 2 video, -1 unknown.
 */
public class AdaptationSet {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_IMAGE = 4;

    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int type, List<Representation> representations) {
        this.type = type;
        this.representations = representations;
    }
}
