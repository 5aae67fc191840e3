package com.draribex.plugin.p2pcom.models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of one segment request, whose data is gathered as a list of chunks. It also holds byte
 * counters, timing, and sending and readiness flags.
 */
public class WebRTCDraribexRequest {

    /**
     * Request ID (corresponding to the request that asked the Request (peer -> cdn times)
     */
    public String requestID;

    /**
     * PeerID corresponding to master of the Request
     */
    public String peerID;

    /**
     * VideoID of the requested resource
     */
    public String videoID;

    /**
     * SegmentNumber of the requested resource
     */
    public double segmentNumber;

    /**
     * Quality of the requested resource
     */
    public int quality;

    /**
     * MediaType 'audio' | 'video' of the requested resource
     */
    public String mediaType;

    /**
     * Range of the requested resource
     */
    public Object range;

    /**
     * Counter of the data received
     */
    public long bytesReceived;

    /**
     * Counter of the data sent
     */
    public long bytesSent;

    /**
     * Number of total chunk we want to agregate
     */
    public int numberOfChunk;

    /**
     * Depth in the mesh
     */
    public int depth;

    /**
     * MeshID
     */
    public String meshID;

    /**
     * Size of the expected segment
     */
    public long expectedSize;

    /**
     * Actual byte position
     */
    public long byteStart;

    /**
     * Start of the next chunk
     */
    public long nextChunk;

    /**
     * Start date of the request
     */
    public Date startDate;

    /**
     * End date of the request
     */
    public Date endDate;

    public String reason;

    /**
     * Status of the requested resource
     */
    public String status;

    /**
     * Chunks of the data ( in array of byte)
     */
    public final ArrayList<WebRTCDraribexChunk> chunks;

    /**
     * Do we have other object asking for this chunk ?
     */
    public boolean justBefore;

    public long segmentSize;

    /**
     * Element to know if we detain all the data
     */
    public boolean dataReady;

    /**
     * Storage URL corresponding to the video element
     */
    public final String storageUrl;

    /**
     * Element which represents boolean when plugin is currently sending response
     */
    public boolean sending;

    /**
     * Constructor of the WebRTCDraribexRequest
     * @param requestID Request ID (corresponding to the request that asked the Request (peer -> cdn times)
     * @param peerID PeerID corresponding to master of the Request
     * @param message Request message sent by the peers to update the player (message supposed to be corresponding to a request message)
     * @throws JSONException Return error in case to spot an error during the parsing of the segment request
     */
    public WebRTCDraribexRequest(String requestID, String peerID, JSONObject message) throws JSONException {
        // videoID, segmentNumber, quality and mediaType are required. A missing key or wrong type
        // makes the getters throw JSONException and the object is not built.
        this.peerID = peerID;
        this.requestID = requestID;
        this.videoID = message.getString("videoID");
        this.segmentNumber = message.getDouble("segmentNumber");
        this.quality = message.getInt("quality");
        this.mediaType = message.getString("mediaType");
        this.bytesReceived = 0;
        this.expectedSize = 0;
        this.segmentSize = 0;
        // range is untyped and starts null. setRange decides what it holds.
        this.range = null;

        this.nextChunk = 0;

        // startDate is the construction time. endDate stays null until setEndDate is called.
        this.startDate = new Date();
        this.endDate = null;

        this.chunks = new ArrayList<>();
        // The list starts with one chunk rather than empty. An empty list would make
        // isAllChunkRecieved return true before any data arrives.
        chunks.add(new WebRTCDraribexChunk(0));

        // storageUrl is optional and final. When absent it is an empty string, never null, so it
        // can be compared with equals.
        if (message.has("storageUrl")) {
            this.storageUrl = message.getString("storageUrl");
        }
        else {
            this.storageUrl = "";
        }

        this.dataReady = false;
        this.sending = false;
    }

    /**
     * Getter for the byte position
     * @return ByteStart of the request
     */
    public long getByteStart() {
        return byteStart;
    }

    /**
     * Getter for the bytesReceived attribute
     * @return Value of the attribute
     */
    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Getter for the chunks attribute
     * @return Value of the attribute
     */
    public ArrayList<WebRTCDraribexChunk> getChunks() {
        return chunks;
    }

    /**
     * Getter to obtain the complete data of the segment
     * @return The data of the segment
     * @throws IOException Exception which indicates a problem during the concatenation of the data of the chunks
     */
    public byte[] getCompleteData() throws IOException {
        // The result is only the chunk bytes joined in byte-start order. Gaps or overlaps between
        // chunks pass through unchanged.
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // This sorts the shared list in place, so getChunks callers see the new order afterwards.
        chunks.sort((c1, c2) -> (int) (c1.getByteStart() - c2.getByteStart()));

        for (WebRTCDraribexChunk chunk: chunks) {
            data.write(chunk.getData());
        }

        return data.toByteArray();
    }

    /**
     * Getter for the depth
     * @return Depth attribute
     */
    public int getDepth() {
        return depth;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Getter for the expectedSize attribute
     * @return Value of the expectedSize
     */
    public long getExpectedSize() {
        return expectedSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMeshID() {
        return meshID;
    }

    /**
     * Getter for the next chunk
     * @return Value of the next chunk
     */
    public long getNextChunk() {
        return nextChunk;
    }

    public int getNumberOfChunk() {
        return numberOfChunk;
    }

    /**
     * Getter for the PeerID
     * @return PeerID attribute
     */
    public String getPeerID() {
        return peerID;
    }

    public int getQuality() {
        return quality;
    }

    public Object getRange() {
        return range;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Getter for the RequestID
     * @return RequestID attribute
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Getter for the segmentNumber
     * @return segmentNumber attribute
     */
    public double getSegmentNumber() {
        return segmentNumber;
    }

    /**
     * Getter for the segmentSize
     * @return segmentSize attribute
     */
    public long getSegmentSize() {
        return segmentSize;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Getter for the storageUrl attribute
     * @return Value of the storageUrl attribute
     */
    public String getStorageUrl() {
        return storageUrl;
    }

    /**
     * Getter for the videoID attribute
     * @return videoID of the requested resource
     */
    public String getVideoID() {
        return videoID;
    }

    /**
     * Getter of the waiting chunk (normally only 1 should be in waiting)
     * @return The last chunk in waiting state
     * @throws Exception Exception returned if no chunk is in status 'waiting'
     */
    public WebRTCDraribexChunk getWaitingChunk() throws Exception {
        // The loop keeps overwriting, so if several chunks are waiting the one latest in the list
        // is returned.
        WebRTCDraribexChunk waitingChunk = null;

        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i).getStatus().equals("waiting")) {
                waitingChunk = chunks.get(i);
            }
        }

        if (waitingChunk == null) {
            // This throws a plain Exception, so callers must catch Exception itself.
            throw new Exception("Error no chunk in waiting state");
        }

        return waitingChunk;
    }

    /**
     * Way to know if we dispose of all the data of a segment
     * @return Boolean corresponding to the fact that we dispose of all the data
     */
    public boolean isAllChunkRecieved() {
        // Every chunk must have status "received". An empty list returns true.
        for (int i = 0; i < chunks.size(); i++) {
            if (!(chunks.get(i).getStatus().equals("received"))) {
                return false;
            }
        }
        return true;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isJustBefore() {
        return justBefore;
    }

    public boolean isSending() {
        return sending;
    }

    public void setByteStart(long byteStart) {
        this.byteStart = byteStart;
    }

    /**
     * Setter for the bytesReceived attribute
     * @param bytesReceived Value for the bytesReceived attribute
     */
    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * Setter of the dataReady attribute
     * @param dataReady Value of the dataReady attribute
     */
    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    /**
     * Setter to inform if another object was interested to this request also
     * @param justBefore Boolean telling about another request for the same data
     */
    public void setJustBefore(boolean justBefore) {
        this.justBefore = justBefore;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setMeshID(String meshID) {
        this.meshID = meshID;
    }

    public void setNextChunk(long nextChunk) {
        this.nextChunk = nextChunk;
    }

    public void setNumberOfChunk(int numberOfChunk) {
        this.numberOfChunk = numberOfChunk;
    }

    /**
     * Set for the peerID.
     * @param peerID Value for the peerID attribute
     */
    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Object range) {
        this.range = range;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Setter for the requestID attribute
     * @param requestID Value of the requestID attribute
     */
    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setSegmentNumber(double segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    /**
     * Setter for the segmentSize attribute.
     * @param segmentSize Value for the segmentSize attribute
     */
    public void setSegmentSize(long segmentSize) {
        this.segmentSize = segmentSize;
    }

    /**
     * Changing the value for sending
     * @param sending New value to replace actual for "sending" boolean
     */
    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Setter for the status of the request
     * @param status Value for the status of the request
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

}
