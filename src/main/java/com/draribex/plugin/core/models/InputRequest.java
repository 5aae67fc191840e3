/*
 * Describes one request intercepted from the player. The constructor classifies the URL as a
 * manifest, a known segment or opaque data. For a segment, it copies duration, quality, index and
 * media type from the supplied manifest. Download code later streams received bytes through
 * writeToProgressOutputStream, which counts them in progressSent.
 */
package com.draribex.plugin.core.models;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSSegment;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.utils.MyLogger;

import java.io.IOException;
import java.io.OutputStream;

public class InputRequest  {

    public double index;
    public double realNumber;
    public String name;
    public int quality;
    public String mediaType;
    public String responseType;
    /**
     * The constructor sets only originUrl; url stays null until setUrl is called.
     */
    public Uri url;
    public Uri originUrl;
    public boolean manifest;
    public String manifestType;
    public boolean init;
    public boolean data;
    public boolean segment;
    public int duration;
    public long period;
    public int adaptation;
    public String storageUrl;
    public long progressSent;
    public Range range;
    public OutputStream progressOutputStream;
    public boolean broadcast = false;

    public InputRequest(Uri url, DraribexManifest manifest, long pos, long len) {

        MyLogger.trace("MODELS","Creating new input request");

        this.originUrl = url;

        // Built without query or fragment, so a URL such as "a.mpd?x=1" is still detected as a
        // manifest below.
        String fullPath = url.getScheme() + "://" + url.getAuthority() + url.getPath();

        System.out.println("Creating Input Request");
        System.out.println(url);
        System.out.println(url.toString().matches(".mpd"));

        // Range bounds are inclusive: pos 100 with len 50 gives 100 to 149. If either value is -1,
        // range stays null.
        if (pos > -1 && len > -1) {
            this.range = new Range(pos, pos + len - 1);
        }

        // Manifest detection uses only the extension and runs before the manifest lookup, so a
        // manifest URL is classified even when the manifest argument is null.
        if (fullPath.endsWith(".mpd") || fullPath.endsWith(".m3u8") ) {
            this.manifest = true;
            this.data = false;
            this.segment = false;
            this.init = false;
            if (fullPath.endsWith(".mpd")) {
                manifestType = "MPD";
            } else {
                manifestType = "M3U8";
            }
            this.mediaType = "manifest";
        } else if (manifest != null) {
            DraribexDASHSegment dashSegment = null;
            DraribexHLSSegment hlsSegment = null;
            // Any manifest type other than "mpd" is treated as HLS. The lookup uses the full URL
            // string, query included.
            if(manifest.getManifestType().equals("mpd")){
                dashSegment = (DraribexDASHSegment)manifest.getSegment(url.toString());
            }else{
                hlsSegment = (DraribexHLSSegment) manifest.getSegment(url.toString());
            }

            this.manifest = false;
            // A URL the manifest does not know becomes plain data with media type "unknow" and no
            // duration, quality or index.
            if (dashSegment == null && hlsSegment == null) {
                this.data = true;
                this.segment = false;
                this.init = false;
                this.mediaType = "unknow";
            } else {
                this.data = false;
                this.segment = true;
                this.init = false;

                if (dashSegment != null) {
                    this.duration = dashSegment.getDuration();
                    this.quality = dashSegment.getQuality();
                    this.period = dashSegment.getPeriod();
                    this.adaptation = dashSegment.getAdaptationSet();

                    double segmentIndex;
                    // When a byte position is given it replaces the segment number, so pos 4096
                    // makes both index and realNumber 4096.0.
                    if (pos > -1) {
                        segmentIndex = pos;
                    } else {
                        segmentIndex = dashSegment.getSegmentNum();
                    }
                    this.index = segmentIndex;
                    this.realNumber = this.index;
                    this.mediaType = dashSegment.getMediaType();
                    // Each video segment request adds one segment to the DASH manifest. An "mpd"
                    // manifest must be a DraribexDashManifest for this cast.
                    if(mediaType.equals("video")){
                        ((DraribexDashManifest)manifest).addOneSegmentToManifest();
                    }
                } else {
                    this.duration = hlsSegment.getDuration();
                    this.quality = hlsSegment.getQuality();
                    // HLS segments have no period or adaptation set, so both are -1, which is
                    // passed on as-is to the manifest bitrate lookup.
                    this.period = -1;
                    this.adaptation = -1;
                    double segmentIndex;
                    if (pos > -1) {
                        segmentIndex = pos;
                    } else {
                        segmentIndex = hlsSegment.getSegmentNum();
                    }
                    this.index = segmentIndex;
                    this.realNumber = this.index;
                    this.mediaType = hlsSegment.getMediaType();
                }
            }
        } else {
            this.manifest = false;
            this.data = true;
            this.segment = false;
            this.init = false;
            this.mediaType = "unknow";
        }
        MyLogger.trace("MODELS","New input request : "+this);
    }

    public int getAdaptation() {
        return adaptation;
    }

    public int getDuration() {
        return duration;
    }

    public double getIndex() {
        return index;
    }

    public String getManifestType() {
        return manifestType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public Uri getOriginUrl() {
        return originUrl;
    }

    public long getPeriod() {
        return period;
    }

    public OutputStream getProgressOutputStream() {
        return progressOutputStream;
    }

    public long getProgressSent() {
        return progressSent;
    }

    public int getQuality() {
        return quality;
    }

    public Range getRange() {
        return range;
    }

    public double getRealNumber() {
        return realNumber;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public Uri getUrl() {
        return url;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isData() {
        return data;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isManifest() {
        return manifest;
    }

    public boolean isSegment() {
        return segment;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setIndex(double index) {
        this.index = index;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setManifest(boolean manifest) {
        this.manifest = manifest;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setProgressOutputStream(OutputStream progressOutputStream) {
        this.progressOutputStream = progressOutputStream;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setSegment(boolean segment) {
        this.segment = segment;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public void setUrl(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("index", index)
                .add("realNumber", realNumber)
                .add("name", name)
                .add("quality", quality)
                .add("mediaType", mediaType)
                .add("responseType", responseType)
                .add("url", url)
                .add("originUrl", originUrl)
                .add("isManifest", manifest)
                .add("manifestType", manifestType)
                .add("isInit", init)
                .add("isData", data)
                .add("isSegment", segment)
                .add("duration", duration)
                .add("period", period)
                .add("adaptation", adaptation)
                .add("storageUrl", storageUrl)
                .add("progressSent", progressSent)
                .add("progressOutputStream", progressOutputStream)
                .toString();
    }

    /**
     * Does nothing when no stream is set. A failed write is swallowed, and because the count is
     * added after the write, the failed bytes are not counted.
     */
    public void writeToProgressOutputStream(byte[] receivedBytes) {
        try {
            if (progressOutputStream != null) {
                progressOutputStream.write(receivedBytes);
                this.progressSent += receivedBytes.length;
            }
        }catch(IOException e){ }
    }

    /**
     * length is the length argument of write(b, off, len) and is added to progressSent as a byte
     * count.
     */
    public void writeToProgressOutputStream(byte[] receivedBytes,int start,int length) {
        try {
            if (progressOutputStream != null) {
                progressOutputStream.write(receivedBytes, start, length);
                this.progressSent += length;
            }
        } catch (IOException e) {
        }
    }
}
