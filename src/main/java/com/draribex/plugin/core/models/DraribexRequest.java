package com.draribex.plugin.core.models;

import com.draribex.plugin.p2pcom.models.Range;

/**
 * One sub-request chosen by a decision: a GET to the origin ("server") or a request to a peer
 * ("peer"). For a server request peerID repeats the URL; for a peer request it is the peer's id.
 * The id is given by the downloader when the request is started.
 */
public class DraribexRequest {

    public int ID;
    public String mediaType;
    public String serverType;
    public double index;
    public int quality;
    public String url;
    public String peerID;
    public String responseType;
    public Range range;

    public DraribexRequest(String mediaType, String serverType, double index, int quality, String url, String peerID, String responseType, Range range) {
        this.mediaType = mediaType;
        this.serverType = serverType;
        this.index = index;
        this.quality = quality;
        this.url = url;
        this.peerID = peerID;
        this.responseType = responseType;
        this.range = range;
    }

    public DraribexRequest(String mediaType, String serverType, double index, int quality, String url, String peerID, String responseType) {
        this(mediaType, serverType, index, quality, url, peerID, responseType, null);
    }

    public int getID() {
        return ID;
    }

    public double getIndex() {
        return index;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getPeerID() {
        return peerID;
    }

    public int getQuality() {
        return quality;
    }

    public Range getRange() {
        return range;
    }

    public String getServerType() {
        return serverType;
    }

    public String getUrl() {
        return url;
    }

    public void setID(int ID) {
        this.ID = ID;
    }
}
