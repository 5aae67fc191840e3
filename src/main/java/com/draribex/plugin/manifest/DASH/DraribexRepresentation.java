/*
 * Keeps one representation's metadata and its ordered segment list: registerSegment appends to the
 * list and the two URL lookups search it. setQuality copies a new quality onto every held segment.
 * multiSegmentRepresentation is null after construction; addOneSegmentToManifest reads it without
 * a check, so it must be assigned first.
 */
package com.draribex.plugin.manifest.DASH;

import com.draribex.plugin.manifest.DASH.parser.Representation;

import java.util.ArrayList;

public class DraribexRepresentation {
    public int quality;
    public String baseUrl;
    public String id;
    public int bitrate;
    public int width;
    public int height;
    public ArrayList<DraribexDASHSegment> segments;
    public Representation.MultiSegmentRepresentation multiSegmentRepresentation ;

    public DraribexRepresentation(int quality, String baseUrl, String id, int bitrate, int width, int height){
        this.quality = quality;
        this.segments = new ArrayList<DraribexDASHSegment>();
        this.multiSegmentRepresentation = null;
        this.baseUrl = baseUrl;
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public void registerSegment(DraribexDASHSegment segment){
        this.segments.add(segment);
    }

    /**
     * Matches when the request URL contains a segment's URL, so extra query text still matches.
     * The first match in list order wins.
     */
    public DraribexDASHSegment getSegmentFromURL(String url){
        for(int i=0; i< this.segments.size(); i++){
            if(url.contains(this.segments.get(i).getUrl())){
                return this.segments.get(i);
            }
        }
        return null;
    }

    /**
     * Unlike getSegmentFromURL, this requires exact equality.
     */
    public boolean representationContainsSegment(String url){
        for(int i=0; i< this.segments.size(); i++){
            if(this.segments.get(i).getUrl().equals(url)){
                return true;
            }
        }
        return false;
    }

    public void setQuality(int qual){
        this.quality = qual;
        // Keeps existing segments consistent with the representation; later segments take quality
        // from their own constructor instead.
        if(this.segments != null) {
            for (int i = 0; i < segments.size(); i++) {
                this.segments.get(i).setQuality(qual);
            }
        }
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
