package com.draribex.plugin.manifest.HLS;

import com.draribex.plugin.manifest.DraribexSegment;

/**
 * One media segment of an HLS variant, numbered by its media sequence.
 */
public class DraribexHLSSegment extends DraribexSegment {

    public DraribexHLSSegment(int quality, int segmentNum, int duration, String url, String mediaType) {
        setQuality(quality);
        this.segmentNum = segmentNum;
        setDuration(duration);
        setUrl(url);
        setMediaType(mediaType);
    }
}
