package com.draribex.plugin.p2pcom.models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One peer's subscription to a segment request. dataSent records the ranges already sent for it.
 */
public class Subscription {
    /**
     * Id of the peer that subscribed.
     */
    public String peerID;

    /**
     * Id of the request requested by the peer.
     */
    public String requestID;

    /**
     * Type of the requested media (audio/video).
     */
    public String type;

    /**
     * Id of the video of the requested media.
     */
    public String videoID;

    /**
     * Number of the requested segment.
     */
    public double segmentNumber;

    /**
     * Quality of the subscription.
     */
    public int quality;

    /**
     * Range of the requested segment.
     */
    public Range range;

    /**
     * True if request media is init segment
     */
    public boolean init;

    /**
     * List of data sent
     */
    public ArrayList<Range> dataSent;

    /**
     * getAsJson calls equals on this, so it must not be null. An empty string keeps the key out of
     * the JSON.
     */
    public String storageUrl;

    /**
     * Constructor of the Subscription object
     * @param peerID Value for peerID
     * @param requestID Value for requestID
     * @param type Value for type
     * @param videoID Value for videoID
     * @param segmentNumber Value for segmentNumber
     * @param quality Value for quality
     * @param range Value for range
     * @param storageUrl Value for storageUrl
     */
    public Subscription(String peerID, String requestID, String type, String videoID, double segmentNumber, int quality, Range range, String storageUrl) {
        this.peerID = peerID;
        this.requestID = requestID;
        this.type = type;
        this.videoID = videoID;
        this.segmentNumber = segmentNumber;
        this.quality = quality;
        this.range = range;
        // A new subscription is never an init segment. Only setInit changes this.
        this.init = false;
        // Sent ranges start empty. Callers add to the list returned by getDataSent.
        this.dataSent = new ArrayList<>();
        this.storageUrl = storageUrl;
    }

    /**
     * Getter of the Subscription object in json format.
     * @return JSONObject corresponding to the subscription
     */
    public JSONObject getAsJson() {
        JSONObject jsonObject;
        JSONObject jsonRange;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("peerID", peerID);
            jsonObject.put("requestID", requestID);
            jsonObject.put("mediaType", type);
            jsonObject.put("videoID", videoID);
            // segmentNumber is a double, so the JSON value may carry a fraction.
            jsonObject.put("segmentNumber", segmentNumber);
            jsonObject.put("quality", quality);
            jsonRange = new JSONObject();
            // Without a range the "range" key is absent. A null end is dropped by org.json, so an
            // open range serialises with start only.
            if (this.range != null) {
                jsonRange.put("start", this.range.getStart());
                jsonRange.put("end", this.range.getEnd());
                jsonObject.put("range", jsonRange);
            }
            // An empty storageUrl means none is sent. A null value here throws
            // NullPointerException.
            if (!this.storageUrl.equals("")) {
                jsonObject.put("storageUrl", this.storageUrl);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Getter for the dataSent
     * @return The data sent
     */
    public ArrayList<Range> getDataSent() {
        return dataSent;
    }

    /**
     * Getter of the peerID.
     * @return The id of the peer that subscribed
     */
    public String getPeerID() {
        return peerID;
    }

    /**
     * Getter of the quality
     * @return the quality of the subscription
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Getter of the range of the subscription
     * @return Range of the subscription
     */
    public Range getRange() { return range; }

    /**
     * Getter of the requestID of the subscription
     * @return RequestID of the subscription
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Getter of the segmentNumber of the segment in the subscription
     * @return SegmentNumber of the segment in the subscription
     */
    public double getSegmentNumber() {
        return segmentNumber;
    }

    /**
     * Getter for the storageUrl attribute
     * @return The value of the attribute
     */
    public String getStorageUrl() {
        return storageUrl;
    }

    /**
     * Getter for the medaiType of the subscription
     * @return MediaType of the subscription
     */
    public String getType() {
        return type;
    }

    /**
     * Getter for the videoID of the subscription
     * @return VideoID of the subscription
     */
    public String getVideoID() {
        return videoID;
    }

    /**
     * Getter for the init boolean
     * @return the value of init
     */
    public boolean isInit() {
        return init;
    }

    /**
     * Setter for the dataSent
     * @param dataSent The new values of data send
     */
    public void setDataSent(ArrayList<Range> dataSent) {
        // The given list is stored as is, so later changes the caller makes to it show here.
        this.dataSent = dataSent;
    }

    /**
     * Setter for the init boolean.
     * @param init The new value of init
     */
    public void setInit(boolean init) {
        this.init = init;
    }

    /**
     * Setter of the peerID of the subscription
     * @param peerID The new id of the peerID
     */
    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    /**
     * Setter of the quality of the subscription
     * @param quality The new quality of the subscription
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Setter for the range of the subscription
     * @param range The new range of the subscription
     */
    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * Setter of the requestID of the subscription
     * @param requestID The new id of the request
     */
    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * Setter of the segmentNumber of the subscription
     * @param segmentNumber The new value of the segmentNumber
     */
    public void setSegmentNumber(long segmentNumber) {
        // Only whole numbers can be set here. The long widens into the double field.
        this.segmentNumber = segmentNumber;
    }

    /**
     * Setter for the storageUrl attribute
     * @param storageUrl The new value of the attribute
     */
    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    /**
     * Setter of the mediaType of the subscription
     * @param type The new mediaType
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Setter of the videoID of the subscription
     * @param videoID The new videoID of the subscription
     */
    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }
}
