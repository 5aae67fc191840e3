package com.draribex.plugin.manifest;

/**
 * Plain holder with public fields. segmentNum has no setter, so subclasses assign it directly, as
 * DraribexDASHSegment's constructor does.
 */
public class DraribexSegment{

    public int quality;
    public String url;
    public int duration;
    public String mediaType;
    public double segmentNum;

    public void setQuality(int quality){
        this.quality = quality;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    public void setMediaType(String mediaType) {this.mediaType = mediaType; }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    public int getQuality() {
        return quality;
    }

    public String getMediaType() {
        return mediaType;
    }

    public double getSegmentNum() {return segmentNum;}

}
