/*
 * Holds a parsed DASH manifest as a tree of periods, adaptation sets, representations and
 * segments, and answers lookups on it: by period start and indices, by URL, and for video
 * representations. When segmentNumberBasedOnTime is set, addOneSegmentToManifest slides each
 * representation's segment list forward by one. It builds the next segment's URL, start time and
 * duration from that representation's multiSegmentRepresentation. Lookups by period match startMs
 * exactly and fall back to an empty list or a default bitrate when no period matches.
 */
package com.draribex.plugin.manifest.DASH;

import com.draribex.plugin.manifest.DASH.parser.DashManifest;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.manifest.DraribexSegment;

import java.util.ArrayList;

public class DraribexDashManifest extends DraribexManifest {
    public ArrayList<DraribexPeriod> periods;
    /**
     * addOneSegmentToManifest advances segments only while this is true and does nothing
     * otherwise.
     */
    public boolean segmentNumberBasedOnTime;
    public DashManifest rawManifest;
    public long elapsedRealtimeOffsetMs;

    public DraribexDashManifest(){
       periods = new ArrayList<DraribexPeriod>();
       segmentNumberBasedOnTime = false;
       rawManifest = null;
       // Equals Long.MIN_VALUE + 1. The same value is passed to getDurationUs in
       // addOneSegmentToManifest.
       elapsedRealtimeOffsetMs = -9223372036854775807L; // unset
    }

    /**
     * Inserts at index and shifts later periods right, so index must lie in 0..size or
     * ArrayList.add throws. Periods are found later by exact startMs, so when two periods share a
     * start, only the first in the list is reachable.
     */
    public DraribexPeriod addPeriod(int index, long startMs){
        DraribexPeriod newPeriod = new DraribexPeriod(startMs);
        periods.add(index, newPeriod);
        return newPeriod;
    }

    /**
     * Returns the representation's own segment list, so a caller's changes alter the manifest; an
     * unmatched periodStart gives a fresh empty list instead. The adaptation-set and
     * representation indices are not range-checked, and out-of-range values throw
     * IndexOutOfBoundsException.
     */
    public ArrayList<DraribexDASHSegment> getSegments(long periodStart, int indexAdaptationSet, int indexRepresentation){
        int index = -1;
        for (int periodIndex = 0; periodIndex < periods.size(); periodIndex++) {
            if(periods.get(periodIndex).startMs == periodStart){
                index = periodIndex;
                break;
            }
        }
        if(index > -1){
            return periods.get(index).adaptationSets.get(indexAdaptationSet).representation.get(indexRepresentation).segments;
        }
        else{
            return new ArrayList<DraribexDASHSegment>();
        }

    }

    /**
     * Every representation must hold at least one segment, because the last one is read with
     * get(size - 1). Each representation gets one new segment appended and its oldest removed, so
     * the list keeps its length. For example, real indices 10..14 become 11..15.
     */
    public void addOneSegmentToManifest(){
        DraribexPeriod period;
        QuanteecadaptationSet adaptationSet;
        DraribexRepresentation representation;
        DraribexDASHSegment lastSegment;
        DraribexDASHSegment newSegment;
        long index;
        String url;
        long durationUs;
        double segmentNum;
        int duration;
        if(this.segmentNumberBasedOnTime)
        {
            // period loop
            for (int indexPeriod = 0; indexPeriod < this.periods.size(); indexPeriod++) {
                period = this.periods.get(indexPeriod);
                // adaptationSet loop
                for (int indexAdaptation = 0; indexAdaptation < period.adaptationSets.size(); indexAdaptation++) {
                    adaptationSet = period.adaptationSets.get(indexAdaptation);
                    // representation loop
                    for (int indexRep = 0; indexRep < adaptationSet.representation.size();indexRep++ ) {
                        representation = adaptationSet.representation.get(indexRep);
                        lastSegment = representation.segments.get(representation.segments.size() - 1);
                        index = lastSegment.getRealSegmentIndex() + 1;
                        // The next index addresses the URL, the start time and the duration alike,
                        // and the URL is resolved against baseUrl. For example, getTimeUs of
                        // 4,000,000 with no offset, in a period starting at 60,000 ms, gives
                        // segmentNum 4.0 + 60.0 = 64.0; an offset of 10,000,000 µs instead gives
                        // 14.0.
                        url = representation.multiSegmentRepresentation.getSegmentUrl(index)
                                .resolveUriString(representation.baseUrl);
                        // Start time in seconds rounded to hundredths, plus the presentation time
                        // offset or else the period start, as ParseDashManifest keys the segments.
                        segmentNum = DraribexManifestParser.roundDouble(representation.multiSegmentRepresentation.getTimeUs(index) * 0.000001
                                + (representation.multiSegmentRepresentation.presentationTimeOffsetUs > 0 ? representation.multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001 : period.startMs * 0.001), 2);
                        durationUs = representation.multiSegmentRepresentation.getDurationUs(index, -9223372036854775807L);
                        // Durations are whole seconds rounded down: 3,999,000 µs gives
                        // floor(3.999) = 3.
                        duration = (int) (long) Math.floor(durationUs * 0.000001);
                        // The period start and the indices come from the loop positions, and the
                        // media type is copied from the previous last segment.
                        newSegment = new DraribexDASHSegment(period.startMs, indexAdaptation, indexRep, segmentNum, duration, url, lastSegment.getMediaType(), (int)index);
                        representation.registerSegment(newSegment);
                        // Removing index 0 only after the append means a one-element list ends up
                        // holding just the new segment rather than going empty first.
                        representation.segments.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Representations with positive width and height count as video and are returned in period,
     * adaptation-set, representation order. The list is new, but its entries are the manifest's
     * own objects.
     */
    public ArrayList<DraribexRepresentation> getVideoPlaylists(){
        ArrayList<DraribexRepresentation> videoPlaylists = new ArrayList<>();
        for (int indexPeriod = 0; indexPeriod < this.periods.size(); indexPeriod++) {
            DraribexPeriod period = this.periods.get(indexPeriod);
            for (int indexAdaptation = 0; indexAdaptation < period.adaptationSets.size(); indexAdaptation++) {
                QuanteecadaptationSet adaptationSet = period.adaptationSets.get(indexAdaptation);
                for (int indexRep = 0; indexRep < adaptationSet.representation.size();indexRep++ ) {
                    DraribexRepresentation representation = adaptationSet.representation.get(indexRep);
                    if(representation.getHeight()>0 && representation.getWidth() > 0){
                        videoPlaylists.add(representation);
                    }
                }
            }
        }
        return videoPlaylists;
    }

    /**
     * Matches the period as getSegments does. An unmatched periodstart yields 3,000,000 rather
     * than failing, but bad indices still throw.
     */
    @Override
    public long getBitrate(long periodstart, int adaptationSet, int representation, String mediaType){
        int index = -1;
        for (int periodIndex = 0; periodIndex < periods.size(); periodIndex++) {
            if(periods.get(periodIndex).startMs == periodstart){
                index = periodIndex;
                break;
            }
        }
        if(index > -1){
            return periods.get(index).adaptationSets.get(adaptationSet).representation.get(representation).getBitrate();
        }
        else{
            return 3000000;//Default
        }
    }

    @Override
    public DraribexSegment getSegment(String url) {
        DraribexDASHSegment draribexSegment = null;
        DraribexPeriod period;
        QuanteecadaptationSet adaptationSet;
        DraribexRepresentation representation;
        for (int indexPeriod = 0; indexPeriod < this.periods.size(); indexPeriod++) {
                period = this.periods.get(indexPeriod);
                // adaptationSet loop
                for (int indexAdaptation = 0; indexAdaptation < period.adaptationSets.size(); indexAdaptation++) {
                   adaptationSet = period.adaptationSets.get(indexAdaptation);
                   // representation loop
                    for (int indexRep = 0; indexRep < adaptationSet.representation.size();indexRep++ ) {
                        representation = adaptationSet.representation.get(indexRep);
                        if(adaptationSet.representation.get(indexRep).id.equals(url)){
                            return null; //video playlist type
                        }else{
                            draribexSegment = representation.getSegmentFromURL(url);
                            if(draribexSegment!=null){
                                return draribexSegment;
                            }
                        }
                    }
                }
        }
        return null;
    }

    @Override
    @Deprecated
    public boolean isSegment(String url){
        for (int i=0; i<this.periods.size(); i++){
            for(int j=0; j<this.periods.get(i).adaptationSets.size();j++){
                if(this.periods.get(i).adaptationSets.get(j).representation.size()>0){
                    return this.periods.get(i).adaptationSets.get(j).representation.get(0).representationContainsSegment(url);
                }
            }
        }
        return false;
    }

    @Override
    public String getManifestType(){
        return "mpd";
    }



}
