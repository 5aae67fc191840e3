/*
 * A DASH segment that also records its period start, adaptation-set index and real segment index,
 * on top of the base quality, URL, duration and media type. The constructor fills the base fields
 * through their setters and assigns segmentNum directly.
 */
package com.draribex.plugin.manifest.DASH;

import com.draribex.plugin.manifest.DraribexSegment;

public class DraribexDASHSegment extends DraribexSegment {
    /**
     * The period's start in ms. addOneSegmentToManifest fills quality with the representation
     * index, not a quality level.
     */
    public long period;
    public int adaptationSet;
    /**
     * addOneSegmentToManifest adds one to the last segment's value to address the next segment.
     */
    public long realSegmentIndex;

    public DraribexDASHSegment(long period, int adaptationSet, int quality, double segmentNum, int duration, String url, String type, long realSegmentIndex){
        this.period = period;
        this.adaptationSet = adaptationSet;
        setQuality(quality);
        this.segmentNum = segmentNum;
        setDuration(duration);
        setUrl(url);
        setMediaType(type);
        this.realSegmentIndex = realSegmentIndex;
    }

    public int getAdaptationSet() {
        return adaptationSet;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    public long getRealSegmentIndex(){ return realSegmentIndex;}
}
