/*
 * Routes peer-to-peer traffic for one peer node. receiveMessage takes each incoming buffer from a
 * peer. Anything that does not parse as JSON is treated as a binary file chunk and stored against
 * a pending client request; JSON control messages are dispatched by their "type" field. The
 * sendMessage overloads push JSON or raw bytes onto the peer connection's message queue, and the
 * JSON one also creates client request records and registers response handlers under a fresh
 * request ID. The callbacks map links the two sides: sendMessage fills it, and receiveMessage runs
 * and removes the entry when the matching response arrives. Request records live in
 * FileRequestStorage under a "client" role for segments this node asks for and a "server" role for
 * segments it serves.
 */
package com.draribex.plugin.p2pcom.message;

import com.draribex.plugin.p2pcom.models.WebRTCDraribexChunk;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.services.AbonnementService;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.plugin.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

public class Message {
    /**
     * Pending response handlers keyed by the request ID that sendMessage wrote into the outgoing
     * message. receiveMessage runs one when a response carrying that ID arrives and then deletes
     * it, so a handler fires at most once through receiveMessage. The synchronized wrapper matters
     * because sends run outside the synchronized receiveMessage, and the worker thread in
     * sendMessage also removes entries.
     */
    public Map<String, Callback> callbacks = Collections.synchronizedMap(new HashMap<String, Callback>());
    /**
     * The position in this array is the numeric reason code exchanged in fileRequestResponse
     * messages. indexOfReason turns a name into its index when refusing a file request, and the
     * fileRequestResponse handler turns a received index back into a name, falling back to "other"
     * when it is out of range. Reordering the entries changes the meaning of every code sent or
     * received.
     */
    public String[] reasonNames = {"before", "after", "just before", "other", "quality"};
    /**
     * Scales the per-media indexDiff window from GeneralSettings that separates a "before" request
     * from a "just before" one; with 1 the window equals the configured diff.
     */
    public int diffMultiplier = 1;

    public P2PFactory factory;
    public PeerListStorage peerListStorage;

    /**
     * The peer list storage is taken once here; the other storages are fetched from the factory on
     * each call.
     */
    public Message(P2PFactory factory){
        this.factory = factory;
        this.peerListStorage = factory.getPeerListStorage();
    }

    /**
     * Returns true only if the whole string parses as a JSON object; arrays, partial JSON and
     * binary data all yield false, which sends the buffer down the chunk path in receiveMessage.
     */
    public final boolean isJsonString(String str )
    {
        try{
            new JSONObject(str);
            return true;
        }
        catch( JSONException e )
        {
            return false;
        }
    }

    /**
     * Takes the first 16 bytes of a chunk as the request ID and formats them as a UUID string, so
     * it can be matched against stored request IDs. The length check is strict: a buffer of
     * exactly 16 bytes is rejected, so at least one byte past the ID is required. receiveMessage
     * checks for the full 24-byte header separately afterwards.
     */
    public final String readHeaderId(byte[] bytes) throws Exception {
        if (bytes.length <= 16) {
            throw new Exception("Invalid buffer length for header: " + bytes.length);
        }
        return formatUuid(Arrays.copyOfRange(bytes, 0, 16));
    }

    /**
     * Converts exactly 16 bytes into lowercase hex in the 8-4-4-4-12 layout of a textual UUID; any
     * other length throws.
     */
    public final String formatUuid(byte[] buffer) throws Exception {
        if (buffer.length != 16) {
            throw new Exception("Invalid buffer length for uuid: " + buffer.length);
        }
        StringBuilder hexString = new StringBuilder();

        // Masking with 0xff turns a negative byte into its unsigned value, and single-digit
        // results are zero-padded, so every byte contributes exactly two characters: byte -1
        // becomes "ff" and byte 5 becomes "05".
        for (byte b : buffer) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append("0").append(hex);
            } else {
                hexString.append(hex);
            }
        }
        // The 32 hex characters are cut at offsets 8, 12, 16 and 20, giving groups of 8, 4, 4, 4
        // and 12 characters.
        return hexString.substring(0, 8) + "-" +
                hexString.substring(8, 12) + "-" +
                hexString.substring(12, 16) + "-" +
                hexString.substring(16, 20) + "-" +
                hexString.substring(20);
    }

    /**
     * A peer counts as reachable only when the peer, its connection, local connection, data
     * channel and message queue all exist and the data channel reports OPEN. Any missing link
     * returns false instead of throwing, so callers can test before touching the queue.
     */
    public boolean isWebRTCConnectionOpened(OtherPeerInfosStorage peer){
        if(peer == null
                || peer.getConnection() == null
                || peer.getConnection().getLocalConnection() == null
                || peer.getConnection().getDataChannel() == null
                || peer.getConnection().getMessageQueue() == null
                || peer.getConnection().getDataChannel().state() != DataChannel.State.OPEN
        ){
            return false;
        }
        return true;
    }

    /**
     * Handles every buffer received from peerID. Because the method is synchronized, one message
     * is processed at a time per instance, so chunk bookkeeping and callback lookups never
     * interleave with another receive. Any exception inside is caught at the end and logged, so a
     * malformed message does not propagate to the caller.
     */
    public synchronized void receiveMessage(String peerID, byte[] data) {

        // Decoded with the platform default charset only to test for JSON; the chunk path works on
        // the raw data array.
        String str = new String(data);
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        MediaStorage mediaStorage = factory.getVideoStorage();
        OtherPeerInfosStorage peerInfo = this.factory.getPeerListStorage().getPeerFromList(peerID);
        PeerInfosStorage peerInfosStorage = factory.peerInfosStorage();
        AbonnementService abonnementService = this.factory.getAbonnementService();

        try {
            if (!this.isJsonString(str)){
                // File chunk received, need to store the data corresponding to the request
                String requestID = readHeaderId(data);
                MyLogger.trace(C.CHUNK, "Chunk header : "+requestID);

                // Chunks are accepted only for requests this node made, stored under the "client"
                // role for this peer.
                WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, requestID);

                // The request may have been already deleted, for example if the peer closed it
                if(request == null) {
                    MyLogger.trace(C.CHUNK, "Chunk received from a cancelled request");
                    return;
                }

                if(!requestID.equals(request.getRequestID())) {
                    MyLogger.warning(C.CHUNK, "Wrong data chunk received and ignored");
                    return;
                }

                // In the header, bytes 0 to 15 hold the request ID and bytes 16 to 23 hold the
                // big-endian start offset, so anything shorter than 24 bytes cannot carry an
                // offset. A buffer of exactly 24 bytes passes and carries an empty payload, which
                // is the end marker below.
                if(data.length < 24) {
                    MyLogger.warning(C.CHUNK, "Data chunk with incomplete header received and ignored");
                    return;
                }

                long byteStart = this.readByteStart(data);
                MyLogger.trace(C.CHUNK, "Byte start : "+byteStart);

                // Rejects negative offsets, and offsets where the end of the payload would
                // overflow a long. Example: a 1024-byte buffer has a 1000-byte payload, so
                // byteStart must be at most Long.MAX_VALUE - 1000. A header whose top bit is set
                // decodes as negative in bytesToLong and fails the first test.
                if(byteStart < 0 || byteStart > Long.MAX_VALUE - (data.length - 24)) {
                    MyLogger.warning(C.CHUNK, "Data chunk with invalid byte start received and ignored");
                    return;
                }

                // The waiting chunk receives this buffer's payload. nextChunk advances by one per
                // buffer whatever the payload size, and bytesReceived grows by the payload length.
                WebRTCDraribexChunk chunk = request.getWaitingChunk();
                MyLogger.trace(C.CHUNK, "Begin saving chunk : "+chunk.getIndex());

                // The payload is everything after the 24-byte header. Chunk size, bytesReceived
                // and the stored byte range are all derived from its length.
                chunk.setData(Arrays.copyOfRange(data, 24, data.length));
                chunk.setEndDate(new Date());
                chunk.setStatus("received");
                chunk.setSize(chunk.getData().length);
                chunk.setByteStart(byteStart);

                request.setBytesReceived(request.getBytesReceived() + chunk.getSize());
                request.setNextChunk(request.getNextChunk() + 1);

                // A non-empty payload covers the inclusive byte range byteStart to byteStart +
                // size - 1; for example, 1000 bytes at offset 4000 span 4000 to 4999. That range
                // is posted to media storage as partial segment data and announced with
                // fileReceivedPartial before the whole segment has arrived.
                if(chunk.getData().length != 0) {
                    SubVideoData subVideoData = new SubVideoData(byteStart,  byteStart + chunk.getSize() - 1, chunk.getSize(), chunk.getData());
                    mediaStorage.postPartialData(Util.parseMediaType(request.getMediaType()), request.getVideoID(), request.getSegmentNumber(), request.getQuality(), subVideoData, request.getSegmentSize(), request.getStorageUrl());
                    factory.getEvents().getEventsP2PLoader().emit("fileReceivedPartial", request.getRequestID(), byteStart, chunk.getData());
                }
                else{ // Last chunk
                    // An empty payload ends the transfer. The segment size and expected size are
                    // set to the bytes counted so far, which makes the size comparison below hold,
                    // and the empty chunk is removed from the request's chunk list.
                    request.setSegmentSize(request.getBytesReceived());
                    request.setExpectedSize(request.getBytesReceived());
                    mediaStorage.postPartialDataSize(Util.parseMediaType(request.getMediaType()), request.getVideoID(), request.getSegmentNumber(), request.getQuality(), request.getSegmentSize(), request.getStorageUrl());
                    request.getChunks().remove(chunk);
                }

                MyLogger.trace(C.CHUNK, "Bytes received : "+request.getBytesReceived()+" on "+request.getExpectedSize()+" allChunkRecieved : "+request.isAllChunkRecieved());
                // Need to verify size too
                if(request.getBytesReceived() == request.getExpectedSize() && request.isAllChunkRecieved()) {
                    // Completion needs both the byte count match and isAllChunkRecieved. The
                    // assembled data is announced with the request depth, and the sender is told
                    // with fileRequestEnd, whose handler on that side removes its subscription.
                    // The client record is then removed, so later chunks with this ID hit the null
                    // check above.
                    byte[] data_complete = request.getCompleteData();
                    factory.getEvents().getEventsP2PLoader().emit("fileReceived", request.getRequestID(), new Date(), data_complete, request.getDepth());
                    HashMap<String, Object> response = new HashMap<String, Object>();
                    response.put("type", "fileRequestEnd");
                    response.put("requestID", request.getRequestID());
                    this.sendMessage(peerID, new JSONObject(response),null);
                    fileRequestStorage.removeRequest("client", peerID, request.getRequestID());
                }
                else{
                    // Create next chunk
                    WebRTCDraribexChunk nextChunk = new WebRTCDraribexChunk((int) request.getNextChunk());
                    // The new chunk gets index nextChunk and status "waiting". Progress is
                    // reported as bytes received against the expected size, which is -1 when the
                    // server sent no size.
                    request.getChunks().add(nextChunk);
                    nextChunk.setStartDate(new Date());
                    nextChunk.setStatus("waiting");
                    factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", request.getRequestID(), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                }
                MyLogger.trace(C.CHUNK, "Ending saving chunk : "+chunk.getIndex());
            }
            else{
                JSONObject json = new JSONObject(str);
                // A JSON message without a type cannot be dispatched and is dropped with an error
                // log.
                if(!json.has("type")){
                    MyLogger.error(C.MESSAGES_P2P, "Bad JSON receive, no type value inside");
                    return;
                }

                MyLogger.trace(C.MESSAGES_P2P,"Message received, type : "+json.getString("type"));

                // An "mi" message arrives from the serving peer after a fileRequest. Its "mi"
                // field is a chain of short peer IDs separated by "|", and "ri" names this node's
                // client request. The number of chain entries becomes the request depth reported
                // with later events.
                if (json.getString("type").equals("mi")) {
                    try {
                        WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, json.getString("ri"));
                        if(request == null){
                            return;
                        }

                        String[] indexes = json.getString("mi").split("\\|");
                        request.setDepth(indexes.length);

                        // The loop test uses the part of this node's UUID before the first "-".
                        // Appearing anywhere but last in the chain is treated as a loop. Example:
                        // for chain "aa|bb|cc" and own ID "bb-...", the index is 1, not 2, so the
                        // request is cancelled; own ID "cc-..." or an ID that is absent keeps it.
                        int indexOfPeer = indexOfMeshPeer(peerInfosStorage.getUuid(), indexes);
                        if (indexOfPeer != (indexes.length - 1) && indexOfPeer > -1) {
                            // On a loop, the request is reported cancelled with reason "loop", the
                            // server is told to stop with fileRequestStop, and the client record
                            // is removed so that chunks still in flight are ignored.
                            factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelled", "client", "loop", 0, 0,  peerID, json.getString("ri"), new Date(), 0L, 0L, 0);

                            HashMap<String, Object> cancel = new HashMap<String, Object>();
                            cancel.put("type", "fileRequestStop");
                            cancel.put("requestID", json.getString("ri"));
                            this.sendMessage(peerID, new JSONObject(cancel), null);
                            fileRequestStorage.removeRequest("client", peerID, json.getString("ri"));
                            MyLogger.infos(C.MESSAGES_P2P, "Loop detected (from " + peerID + " to me " + peerInfosStorage.getUuid() + " mesh " + json.getString("mi") + " segment "+request.getSegmentNumber()+" "+request.getMediaType());
                        }
                        else {
                            // Otherwise the chain is stored on the request. The server-side
                            // fileRequest handler reads it back from client requests for the same
                            // segment, to extend the chain when this node serves that segment to
                            // another peer.
                            request.setMeshID(json.getString("mi"));
                            // Build mesh index messages for the other requests of the segment (they are not sent)
                            ArrayList<WebRTCDraribexRequest> requestsForSegment = fileRequestStorage.getRequestsForSegment("client",request.getVideoID(), request.getSegmentNumber(), request.getMediaType());
                            for(int i=0; i<requestsForSegment.size(); i++) {
                                JSONObject message = new JSONObject();
                                message.put("type", "mi");
                                message.put("ri", requestsForSegment.get(i).getRequestID());
                                message.put("mi", request.getMeshID() + "|" + requestsForSegment.get(i).getPeerID().split("-")[0]);
                            }
                            MyLogger.debug(C.MESSAGES_P2P, "Mesh ID client received:" + request.getMeshID()+" "+request.getMediaType()+" "+request.getSegmentNumber());
                        }
                    } catch (Exception e) {
                        MyLogger.error(C.MESSAGES_P2P, "Error while processing mesh index message : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                else if (json.getString("type").equals("p2pOrg")) {
                    // Answers a p2pOrg probe with this node's position relative to the asked
                    // segment. A value of -1 in pos, st and ste means not computed, and r carries
                    // the free resource count reported by AbonnementService.
                    HashMap<String, Object> infoMessage = new HashMap<String, Object>();
                    infoMessage.put("type", "p2pOrgRes");
                    infoMessage.put("requestID", json.getString("requestID"));
                    infoMessage.put("pos", -1);
                    infoMessage.put("st", -1);
                    infoMessage.put("ste", -1);
                    infoMessage.put("buf", -1);
                    infoMessage.put("r", abonnementService.getAvailableResources());

                    // Position codes here are 0 when the asked segment is ahead of this node's
                    // video segment and 1 when they are equal. When it is behind, the code is 2 if
                    // more than two segments behind and 3 otherwise. Example: with own segment 10,
                    // asking for 7 gives 7 < 8 and so pos 2, while asking for 9 gives pos 3.
                    if (json.getDouble("segmentNumber") > peerInfosStorage.getSegmentNumber()) {
                        infoMessage.put("pos", 0);
                    }

                    if (json.getDouble("segmentNumber") == peerInfosStorage.getSegmentNumber()) {
                        infoMessage.put("pos", 1);
                    }

                    if (json.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber()) {
                        if (json.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber() - 2) {
                            infoMessage.put("pos", 2);
                        }
                        else{
                            infoMessage.put("pos", 3);
                        }
                        // For a segment behind the current one, ste is the value getFirstAfter
                        // returns from storage for that video and segment, and st is its distance
                        // from the asked segment. For example, 12 returned for asked segment 9
                        // gives st 3.
                        infoMessage.put("st",
                                mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")),
                                        json.getString("videoID"),
                                        json.getDouble("segmentNumber"))
                                        - json.getDouble("segmentNumber"));
                        infoMessage.put("ste",
                                mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")),
                                        json.getString("videoID"),
                                        json.getDouble("segmentNumber")));
                    }

                    // buf is always overwritten with the current buffer value before the reply
                    // goes out, so its -1 default is never sent.
                    infoMessage.put("buf", factory.factoryDraribex().getBufferService().getCurrentBuffer());
                    this.sendMessage(peerID, new JSONObject(infoMessage), null);
                }
                else {
                    // A fileAvailability message asks whether this node holds a segment in a given
                    // quality. The fileAvailabilityResponse reply carries the same requestID, so
                    // the asker's callback can be found.
                    if (json.getString("type").equals("fileAvailability")) {
                        MyLogger.trace(C.MESSAGES_P2P,"Sending fileAvailability message to peer "+peerID);

                        GeneralSettings generalSettings = this.factory.factoryDraribex().getGeneralSettings();

                        // Defaults are sr 0, qa -1, pos -1, st -1, ste -1 and buf 0. The branches
                        // below overwrite only the fields they decide.
                        HashMap<String, Object> response = new HashMap<String, Object>();
                        response.put("type", "fileAvailabilityResponse");
                        response.put("requestID", json.getString("requestID"));
                        response.put("sr", 0);
                        response.put("qa", -1);
                        response.put("pos", -1);
                        response.put("st", -1);
                        response.put("ste", -1);
                        response.put("buf", 0);
                        response.put("r", abonnementService.getAvailableResources());

                        // shouldSend is asked with the object returned by factoryDraribex(). A
                        // refusal skips all storage lookups and zeroes pos, buf and r.
                        if(!generalSettings.shouldSend(factory.factoryDraribex())) {
                            // Will cause P2PQueue to skip the segment
                            response.put("pos", 0);
                            response.put("buf", 0);
                            response.put("r", 0);
                        }
                        else {
                            String reason = "";
                            // Any Throwable during the lookups, such as a missing JSON field,
                            // turns the reply into the same zeroed answer as a refused send. A
                            // reply is still sent rather than the handler aborting.
                            try {
                                // If the peer has the asked segment (or has not the required quality > try to find another), test it
                                if (json.getString("mediaType").equals("video")) {
                                    // Video requests are compared with this node's video segment.
                                    // The codes are 0 when the asked segment is ahead, 1 when
                                    // equal, 3 when more than two behind and 2 when within two
                                    // behind. Example: with own segment 10, asking for 7 gives 3,
                                    // and asking for 8 gives 2 because 8 is not below 10 - 2.
                                    if (json.getDouble("segmentNumber") > peerInfosStorage.getSegmentNumber()) {
                                        response.put("pos", 0);
                                    }

                                    if (json.getDouble("segmentNumber") == peerInfosStorage.getSegmentNumber()) {
                                        response.put("pos", 1);
                                    }

                                    if (json.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber()) {
                                        if (json.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber() - 2) {
                                            response.put("pos", 3);
                                        } else {
                                            response.put("pos", 2);
                                        }
                                        // st and ste are derived the same way as for p2pOrg, and
                                        // only for video.
                                        response.put("st",
                                                mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")),
                                                        json.getString("videoID"),
                                                        json.getDouble("segmentNumber"))
                                                        - json.getDouble("segmentNumber"));
                                        response.put("ste",
                                                mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")),
                                                        json.getString("videoID"),
                                                        json.getDouble("segmentNumber")));
                                    }
                                }
                                else if (json.getString("mediaType").equals("audio")) {
                                    // Audio requests use the separate audio segment counter with
                                    // the same pos codes, but never set st or ste, so those stay
                                    // at -1.
                                    if (json.getDouble("segmentNumber") > peerInfosStorage.getAudioSegmentNumber()) {
                                        response.put("pos", 0);
                                    }

                                    if (json.getDouble("segmentNumber") == peerInfosStorage.getAudioSegmentNumber()) {
                                        response.put("pos", 1);
                                    }

                                    if (json.getDouble("segmentNumber") < peerInfosStorage.getAudioSegmentNumber()) {
                                        if (json.getDouble("segmentNumber") < peerInfosStorage.getAudioSegmentNumber() - 2) {
                                            response.put("pos", 3);
                                        } else {
                                            response.put("pos", 2);
                                        }
                                    }
                                }


                                // buf is reported whatever the position outcome.
                                response.put("buf", factory.factoryDraribex().getBufferService().getCurrentBuffer());

                                // sr 1 means data is stored for the exact quality, 2 means an
                                // entry exists for that quality but holds no data yet, and the
                                // default 0 means there is no entry.
                                QualityData qualityData = mediaStorage.getData(toMediaType(json.getString("mediaType")), json.getString("videoID"), json.getDouble("segmentNumber"), json.getInt("quality"));

                                if (qualityData != null) {
                                    if(qualityData.getData() != null) {
                                        response.put("sr", 1);
                                    }
                                    else {
                                        response.put("sr", 2);
                                    }
                                }
                                else {
                                    if (json.getString("mediaType").equals("video")) {
                                        // Reasons are classified with a window of diffMultiplier
                                        // times the indexDiff for the media type. Example with own
                                        // segment 10 and a diff of 3: asking for 8 gives "after";
                                        // asking for 12 gives "just before" because 10 lies within
                                        // 9..12; asking for 20 gives "before" because 10 < 17.
                                        if (peerInfosStorage.getSegmentNumber() > json.getDouble("segmentNumber")) {
                                            reason = "after";
                                        } else if (peerInfosStorage.getSegmentNumber() < json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "before";
                                        } else if (peerInfosStorage.getSegmentNumber() <= json.getDouble("segmentNumber") && peerInfosStorage.getSegmentNumber() >= json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "just before";
                                        }

                                        // Storage maps segment number to quality-to-bytes entries
                                        // for this video. The "quality" case applies when the
                                        // segment is known at some quality but not the one asked
                                        // for, and the reply then proposes in qa the quality
                                        // holding the most bytes.
                                        HashMap<Double, HashMap<Integer, Long>> segmentsList = mediaStorage.getSegmentsList(toMediaType(json.getString("mediaType")), json.getString("videoID"), 0);

                                        if (segmentsList != null && // Partial & data
                                                json.getString("mediaType").equals("video") && segmentsList.containsKey(json.getDouble("segmentNumber")) && !segmentsList.get(json.getDouble("segmentNumber")).containsKey(json.getInt("quality"))
                                        ) {
                                            reason = "quality";
                                            try {
                                                // Picks the quality with the largest byte count. A
                                                // strict comparison means the first such entry in
                                                // map iteration order wins a tie, and entries with 0
                                                // bytes never win. If every entry has 0 bytes, -1 is
                                                // written, the same as the default; a winning
                                                // quality key of 0 is not written, so qa also stays
                                                // -1.
                                                int maxBytesQuality = -1;
                                                long  maxBytes = 0;
                                                for (Map.Entry<Integer, Long> entry : segmentsList.get(json.getDouble("segmentNumber")).entrySet()) {
                                                    if (entry.getValue() > maxBytes) {
                                                        maxBytesQuality = entry.getKey();
                                                        maxBytes = entry.getValue();
                                                    }
                                                }
                                                if (maxBytesQuality != 0) {
                                                    response.put("qa", maxBytesQuality);
                                                }
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                                MyLogger.error(C.MESSAGES_P2P, "Error treating fileAvailability if reason is quality : "+e.getMessage());
                                            }
                                            response.put("sr", 0);
                                        }
                                        else {
                                            response.put("sr", 0);
                                        }
                                    }
                                    else if (json.getString("mediaType").equals("audio")) {
                                        response.put("sr", 0);
                                    }
                                }
                            }
                            catch(Throwable e){
                                MyLogger.error(C.MESSAGES_P2P, "Thread "+Thread.currentThread().getName()+" Error while checking file availability : "+e.getMessage());
                                response.put("pos", 0);
                                response.put("buf", 0);
                                response.put("r", 0);
                            }
                        }
                        // We send the response
                        MyLogger.debug(C.MESSAGES_P2P, "File availability received from "+peerID+" for "+json.getString("mediaType")+" segment "+json.getDouble("segmentNumber")+" "+response);
                        // The reply is sent on every path, including refusals and caught errors.
                        this.sendMessage(peerID, new JSONObject(response), null);
                    }

                    else {
                        // These are replies to messages sent through sendMessage. The handler is
                        // looked up by requestID, run with the sender's ID and the full JSON, and
                        // then removed. A reply whose ID has no entry, because it was already
                        // answered or removed after a failed send, is ignored without a log.
                        List<String> message_controls = Arrays.asList("fileAvailabilityResponse", "p2pOrgRes", "aboResponse", "cancelAboRes");
                        if (message_controls.contains(json.getString("type"))) {
                            // We have to find callback to run it
                            if(this.callbacks.containsKey(json.getString("requestID"))){
                                Callback cb = this.callbacks.get(json.getString("requestID"));
                                Assertions.checkNotNull(cb);
                                cb.callback(json.getString("requestID"), peerID, json);
                                this.callbacks.remove(json.getString("requestID"));
                            }
                        } else {
                            // A fileRequest message is a peer asking this node to serve a segment;
                            // this is the server side of a transfer.
                            if (json.getString("type").equals("fileRequest")) {
                                MyLogger.debug(C.MESSAGES_P2P, "File request received from " + peerID + " for " + json.getString("mediaType") + " segment " + json.getDouble("segmentNumber"));
                                // Only one served request per peer and media type is kept: an
                                // older one is removed before the new one is considered.
                                WebRTCDraribexRequest current = fileRequestStorage.getCurrentRequestForPeer("server", peerID, json.getString("mediaType"));
                                SendVideoData sendVideoData = factory.getSendVideoData();
                                GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();

                                if (current != null) {
                                    fileRequestStorage.removeRequest("server", peerID, current.getRequestID());
                                }

                                // A refusal because this node should not send uses reason code 0
                                // with after and before set to 0, so the client reads the reason
                                // as "before".
                                if(!generalSettings.shouldSend(factory.factoryDraribex())) {
                                    HashMap<String, Object> response = new HashMap<String, Object>();
                                    response.put("type", "fileRequestResponse");
                                    response.put("requestID", json.getString("requestID"));
                                    response.put("valid", false);
                                    response.put("reason", 0);
                                    response.put("after", 0);
                                    response.put("before", 0);
                                    this.sendMessage(peerID, new JSONObject(response), null);
                                    return;
                                }
                                else {
                                    // Check number of participants to the segment on client side
                                    String meshID = "";
                                    // Builds the chain sent back in the "mi" message. If this node
                                    // already has a client request for the same segment with a
                                    // non-empty chain, the requester's short ID is appended to it.
                                    // Otherwise the chain starts with this node's short ID
                                    // followed by the requester's. Example: stored chain "aa|bb"
                                    // and requester "cc-..." give "aa|bb|cc".
                                    ArrayList<WebRTCDraribexRequest> requestsForSegment = fileRequestStorage.getRequestsForSegment("client",json.getString("videoID"), json.getDouble("segmentNumber"), json.getString("mediaType"));
                                    if (requestsForSegment .size() > 0 && requestsForSegment .get(0).getMeshID() != null && !requestsForSegment .get(0).getMeshID().equals("")) {
                                        meshID = requestsForSegment .get(0).getMeshID() + "|" + peerID.split("-")[0];
                                    }
                                    else {
                                        meshID = peerInfosStorage.getUuid().split("-")[0] + "|" + peerID.split("-")[0];
                                    }
                                    MyLogger.trace(C.MESSAGES_P2P, "MESH ID server : "+meshID);

                                    HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                                    jsonMap.put("type", "mi");
                                    jsonMap.put("ri", json.getString("requestID"));
                                    jsonMap.put("mi", meshID);
                                    // The "mi" message goes out before any answer or data, so the
                                    // client can run its loop test before chunks arrive.
                                    this.sendMessage(peerID, new JSONObject(jsonMap), null);

                                    // The served request is recorded under the "server" role with
                                    // the requester's own requestID. Later fileRequestEnd and
                                    // fileRequestStop messages use that ID to find it.
                                    WebRTCDraribexRequest request = fileRequestStorage.initRequest("server", peerID, json.getString("requestID"), json);
                                    request.setMeshID(meshID);
                                    request.setBytesSent(0);

                                    // When the segment is stored in the requested quality, it is
                                    // sent at once with sendData if its data is present; otherwise
                                    // the requester is handed to createSubscription and the server
                                    // record is kept. Each of these paths returns, so the reason
                                    // logic below runs only for segments that are not stored.
                                    QualityData storageSegment = mediaStorage.getData(toMediaType(request.getMediaType()), request.getVideoID(), request.getSegmentNumber(), request.getQuality());
                                    if (storageSegment != null) {
                                        // In segment is from http, maybe it was downloaded in another quality ?
                                        if(!request.getStorageUrl().equals("") && !storageSegment.getStorageUrl().equals(request.getStorageUrl())){
                                            // When the client named a storage URL and the stored
                                            // copy came from a different one, the request is
                                            // refused with reason "quality", which is code 4.
                                            // after is the getFirstAfter result and before is this
                                            // node's video segment.
                                            HashMap<String, Object> response = new HashMap<String, Object>();
                                            response.put("type", "fileRequestResponse");
                                            response.put("requestID", json.getString("requestID"));
                                            response.put("valid", false);
                                            response.put("reason", this.indexOfReason("quality"));
                                            response.put("after", mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")), request.getVideoID(), json.getDouble("segmentNumber")));
                                            response.put("before", peerInfosStorage.getSegmentNumber());
                                            this.sendMessage(peerID, new JSONObject(response), null);
                                            return;
                                        }
                                        if (storageSegment.getData() != null) {
                                            request.setDataReady(true);
                                            sendVideoData.sendData(peerID, json, storageSegment);
                                            return;
                                        }
                                        else { // Segment is still being downloaded
                                            MyLogger.debug(C.MESSAGES_P2P, "REASON SERVER : Downloading "+json.getString("segmentNumber"));
                                            request.setJustBefore(true);

                                            sendVideoData.createSubscription(peerID, json);
                                            return;
                                        }
                                    }

                                    // Compute REASON in server

                                    String reason = "";
                                    // Uses the same before, just before and after classification
                                    // as fileAvailability, against the counter for the media type.
                                    // For a media type that is neither video nor audio, reason
                                    // stays empty.
                                    if (json.getString("mediaType").equals("video")) {
                                        if (peerInfosStorage.getSegmentNumber() > json.getDouble("segmentNumber")) {
                                            reason = "after";
                                        } else if (peerInfosStorage.getSegmentNumber() < json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "before";
                                        } else if (peerInfosStorage.getSegmentNumber() <= json.getDouble("segmentNumber") && peerInfosStorage.getSegmentNumber() >= json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "just before";
                                        }
                                    }

                                    else if (json.getString("mediaType").equals("audio")) {
                                        if (peerInfosStorage.getAudioSegmentNumber() > json.getDouble("segmentNumber")) {
                                            reason = "after";
                                        } else if (peerInfosStorage.getAudioSegmentNumber() < json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "before";
                                        } else if (peerInfosStorage.getAudioSegmentNumber() <= json.getDouble("segmentNumber") && peerInfosStorage.getAudioSegmentNumber() >= json.getDouble("segmentNumber") - diffMultiplier * generalSettings.getIndexDiff().get(json.getString("mediaType"))) {
                                            reason = "just before";
                                        }
                                    }

                                    // A segment that is listed in storage but lacks the requested
                                    // quality overrides the position-based reason with "quality",
                                    // for video and audio alike.
                                    HashMap<Double, HashMap<Integer, Long>> segmentsList = mediaStorage.getSegmentsList(toMediaType(json.getString("mediaType")), request.getVideoID(), 0);
                                    if (segmentsList != null) {
                                        if (request.getMediaType().equals("video") && segmentsList.containsKey(json.getDouble("segmentNumber"))
                                                && !segmentsList.get(json.getDouble("segmentNumber")).containsKey(json.getInt("quality"))) {
                                            reason = "quality";
                                        }
                                        else if(request.getMediaType().equals("audio")
                                                && segmentsList.containsKey(json.getDouble("segmentNumber"))
                                                && !segmentsList.get(json.getDouble("segmentNumber")).containsKey(json.getInt("quality"))
                                        ) {
                                            reason = "quality";
                                        }
                                    }

                                    // "just before" means this node's own position is within the
                                    // window just below the asked segment. In that case the server
                                    // record is kept and the requester is subscribed. Every other
                                    // reason removes the record and sends a refusal. An empty
                                    // reason maps to code -1, which the client turns into "other".
                                    request.setReason(reason);
                                    double currentIndex = json.getString("mediaType").equals("video") ? peerInfosStorage.getSegmentNumber() : peerInfosStorage.getAudioSegmentNumber();
                                    MyLogger.debug(C.MESSAGES_P2P, "REASON SERVER : "+reason+" "+json.getString("mediaType")+" "+json.getDouble("segmentNumber")+" "+currentIndex+" "+json.getDouble("segmentNumber")+" "+generalSettings.getIndexDiff().get(json.getString("mediaType")));

                                    if (reason.equals("just before")) {
                                        sendVideoData.createSubscription(peerID, json);
                                        return;
                                    }

                                    fileRequestStorage.removeRequest("server", peerID, json.getString("requestID"));

                                    HashMap<String, Object> response = new HashMap<String, Object>();
                                    response.put("type", "fileRequestResponse");
                                    response.put("requestID", json.getString("requestID"));
                                    response.put("valid", false);
                                    response.put("reason", this.indexOfReason(reason));
                                    response.put("after", mediaStorage.getFirstAfter(toMediaType(json.getString("mediaType")), request.getVideoID(), json.getDouble("segmentNumber")));
                                    response.put("before", peerInfosStorage.getSegmentNumber());
                                    this.sendMessage(peerID, new JSONObject(response), null);
                                }
                            }

                            else if (json.getString("type").equals("fileRequestResponse")) {
                                MyLogger.debug(C.MESSAGES_P2P, "FileRequestResponse received from peer " + peerID+" : "+json);
                                // DRARIBEX REQUEST
                                if (json.getBoolean("valid")) {
                                    WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, json.getString("requestID"));
                                    if(request != null) {
                                        request.setStatus("ongoing");
                                        request.setSegmentSize(json.getLong("segmentSize"));
                                        if (json.isNull("size")) {
                                            request.setExpectedSize(-1);
                                        }
                                        else {
                                            request.setExpectedSize(json.getInt("size"));
                                        }

                                        request.setNumberOfChunk(json.getInt("numberOfChunks"));
                                        request.setByteStart(json.has("byteStart") ? json.getInt("byteStart") : 0);
                                        factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", json.getString("requestID"), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                                    }
                                    return;
                                }
                                else{
                                    WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, json.getString("requestID"));
                                    if(request != null) {
                                        // The reason index is range-checked before use, so -1 or 7
                                        // becomes "other" and a malformed code cannot throw here.
                                        // The after and before values are passed on to the
                                        // cancelled event, and the client record is removed.
                                        int reasonIndex = json.getInt("reason");
                                        String reasonName = (reasonIndex >= 0 && reasonIndex < this.reasonNames.length) ? this.reasonNames[reasonIndex] : "other";
                                        MyLogger.debug(C.MESSAGES_P2P, "File request status unvalid while treating FileRequestResponse. Reason :  "+reasonName+" for "+request.getMediaType()+" segment "+request.getSegmentNumber());
                                        factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelled", "client", reasonName, json.getInt("after"), json.getInt("before"), peerID, json.getString("requestID"), new Date(), request.getBytesReceived(), request.getExpectedSize(), -1);
                                        fileRequestStorage.removeRequest("client", peerID, json.getString("requestID"));
                                    }
                                }
                            }

                            else if (json.getString("type").equals("fileRequestEnd")) {
                                // fileRequestEnd comes from the client after it has assembled the
                                // segment, so the served request is closed out and its
                                // subscription dropped.
                                WebRTCDraribexRequest request = fileRequestStorage.getRequest("server", peerID, json.getString("requestID"));
                                if(request != null)
                                {
                                    Date endDate = new Date();
                                    factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "stopped", "ended", "server", peerID, json.getString("requestID"), request.getStartDate(), new Date(), request.getBytesSent());
                                    factory.getSendVideoData().removeSubscription(peerID, json.getString("requestID"));
                                    // Upload rate in bits per second is 8 times the bytes sent,
                                    // divided by the elapsed seconds and floored. Example: 500000
                                    // bytes over 2000 ms gives 8 * 500000 / 2.0 = 2000000.
                                    peerInfosStorage.addLastUpload(peerID, (long) Math.floor((8 * request.getBytesSent()) / ((endDate.getTime() - request.getStartDate().getTime()) / 1000.0)), request.getStartDate(), endDate);
                                    fileRequestStorage.removeRequest("server", peerID, json.getString("requestID"));
                                }
                            }

                            else if (json.getString("type").equals("fileRequestStop")) {
                                // fileRequestStop means the client gave up. Besides closing out
                                // the request as fileRequestEnd does, items of kind "data" still
                                // queued for this peer are removed, so no further chunks go out.
                                OtherPeerInfosStorage peer = peerListStorage.getPeerFromList(peerID);
                                WebRTCDraribexRequest request = fileRequestStorage.getRequest("server", peerID, json.getString("requestID"));
                                Date endDate = new Date();
                                if (request != null) {
                                    factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "stopped", "cancelledByRemotePeer", "server", peerID, json.getString("requestID"), request.getStartDate(), endDate, request.getBytesSent());
                                    factory.getSendVideoData().removeSubscription(peerID, json.getString("requestID"));
                                    if(peer.getConnection() != null && peer.getConnection().getMessageQueue() != null) {
                                        peer.getConnection().getMessageQueue().removeDataFromQueue("data");
                                    }
                                    peerInfosStorage.addLastUpload(peerID, (long) Math.floor((8 * request.getBytesSent()) / ((endDate.getTime() - request.getStartDate().getTime()) / 1000.0)), request.getStartDate(), endDate);
                                    fileRequestStorage.removeRequest("server", peerID, json.getString("requestID"));
                                    MyLogger.debug(C.MESSAGES_P2P, "FileRequestStop received from peer " + peerID+" : stop sending "+ request.getMediaType()+" segment "+request.getSegmentNumber());
                                }
                            }

                            else if (json.getString("type").equals("aboRequest")) {
                                // An aboRequest is refused when AbonnementService reports no free
                                // resources, unless the peer's getIP() value is 1. Such a peer
                                // reserves the amount in its "resource" field, even when none are
                                // free; any other accepted peer reserves 0.
                                if(!(abonnementService.getAvailableResources() > 0) && peerInfo.getIP() != 1) {
                                    HashMap<String, Object> response = new HashMap<String, Object>();
                                    response.put("type", "aboResponse");
                                    response.put("requestID", json.getString("requestID"));
                                    response.put("success", false);
                                    this.sendMessage(peerID, new JSONObject(response), null);
                                    return;
                                }

                                abonnementService.reserveRessources(peerID, peerInfo.getIP() == 1 ? json.getInt("resource") : 0);

                                HashMap<String, Object> response = new HashMap<String, Object>();
                                response.put("type", "aboResponse");
                                response.put("requestID", json.getString("requestID"));
                                response.put("success", true);
                                this.sendMessage(peerID, new JSONObject(response), null);
                            }

                            else if (json.getString("type").equals("cancelAbo")) {
                                // cancelAbo removes every abonnement held by this peer and
                                // acknowledges with cancelAboRes, which the sender matches to its
                                // callback.
                                abonnementService.removeAllAbonnements(peerID);

                                HashMap<String, Object> response = new HashMap<String, Object>();
                                response.put("type", "cancelAboRes");
                                response.put("requestID", json.getString("requestID"));
                                this.sendMessage(peerID, new JSONObject(response), null);
                            }

                            else if (json.getString("type").equals("notifyFirst")) {
                                // notifyFirst acts only when AbonnementService has no peer to
                                // select. It then revokes this peer's abonnement and resets the
                                // scores.
                                if (abonnementService.isNoPeerToSelect()) {
                                    abonnementService.revokeAbonnement(peerID);
                                    factory.getScoreService().resetScores();
                                }
                            }
                            else{
                                MyLogger.warning(C.MESSAGES_P2P, "Unknow message received : "+json);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Failures from both the chunk path and the JSON path are logged under the chunk
            // category.
            MyLogger.error(C.CHUNK, "Error handling message from "+peerID+" : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the start offset from header bytes 16 to 23 of a chunk. The caller must already have
     * checked that the buffer holds at least 24 bytes.
     */
    public final long readByteStart(byte[] byteStartArray) {
        return this.bytesToLong(Arrays.copyOfRange(byteStartArray, 16, 24));
    }

    /**
     * Decodes big-endian: each byte, masked to 0..255, is shifted in below the previous ones.
     * Example: bytes 0,0,0,0,0,0,1,0 give 256. With eight bytes, a leading byte of 0x80 or more
     * yields a negative value. With more than eight bytes, only the last eight count, because
     * earlier bits are shifted out.
     */
    public final long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) + (b & 0xff);
        }
        return value;
    }


    /**
     * Sends the same JSONObject to every peer in the list, in the order of getListKeys. For
     * tracked types, sendMessage writes a fresh requestID into that shared object before each
     * send, and the same callback is registered once per peer. Result entries are null for peers
     * missing from the list and for types that return no value.
     */
    public ArrayList<WebRTCSendReturnValue> sendAll(JSONObject json, Callback cb){
        ArrayList<String> keys = peerListStorage.getListKeys();
        ArrayList<WebRTCSendReturnValue> returnValues = new ArrayList<WebRTCSendReturnValue>();
        for(String key : keys){
            returnValues.add(this.sendMessage(key, json, cb));
        }
        return returnValues;
    }

    /**
     * Sends a JSON control message and returns the outcome. It returns null for an unknown peer,
     * and also on success for any type other than fileRequest, fileAvailability, aboRequest,
     * cancelAbo and p2pOrg. For those tracked types, a fresh UUID becomes the requestID, the
     * callback key and, for fileRequest, the client record key.
     */
    public WebRTCSendReturnValue sendMessage(String peerID, JSONObject json, Callback cb){
        OtherPeerInfosStorage peer = peerListStorage.getPeerFromList(peerID);
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        WebRTCSendReturnValue returnValue = null;
        GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
        String requestId =  UUID.randomUUID().toString();

        if(peer != null) {
            try {
                // A fileRequest creates the client request record before sending, so replies and
                // chunks that arrive quickly can find it. Only one client request per peer and
                // media type is allowed: a second one returns a failure value carrying the
                // existing request.
                if(json.getString("type").equals("fileRequest")){

                    WebRTCDraribexRequest currentRQ = fileRequestStorage.getCurrentRequestForPeer("client", peerID, json.getString("mediaType"));

                    if(currentRQ != null){
                        MyLogger.trace(C.MESSAGES_P2P, "Did not sent FileRequeststatus, a request already exists "+currentRQ.getRequestID());
                        return new WebRTCSendReturnValue(peerID, false, "Request already exists", currentRQ, currentRQ.getRequestID());
                    }

                    returnValue = new WebRTCSendReturnValue(peerID, true, "", requestId);
                    WebRTCDraribexRequest request = fileRequestStorage.initRequest("client", peerID, requestId, json);
                    json.put("requestID", requestId);
                    // storageUrl stays in the request only when URL checks are enabled; the
                    // serving peer compares it with the stored copy's URL.
                    if(!generalSettings.getCheckUrls()) {
                        json.remove("storageUrl");
                    }
                    MyLogger.debug(C.MESSAGES_P2P, "Sending file request for "+request.getMediaType()+"  segment "+request.getSegmentNumber());
                    this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", json.getString("requestID"), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                    MyLogger.trace(C.MESSAGES_P2P, "FileRequeststatus succesfully sent in filerequest");
                }
                else {
                    // These types expect a reply routed through callbacks, so the handler is
                    // registered under the new ID before the message leaves.
                    List<String> message_controls = Arrays.asList("aboRequest", "cancelAbo", "p2pOrg");
                    if (message_controls.contains(json.getString("type"))) {
                        returnValue = new WebRTCSendReturnValue(peerID, true, "", requestId);
                        json.put("requestID", requestId);

                        this.callbacks.put(requestId, cb);
                    }
                    else{
                        // fileAvailability also advertises this node's free resources in "r".
                        if (json.getString("type").equals("fileAvailability")) {
                            returnValue = new WebRTCSendReturnValue(peerID, true, "", requestId);
                            this.callbacks.put(requestId, cb);
                            json.put("r", factory.getAbonnementService().getAvailableResources());
                            json.put("requestID", requestId);
                        }
                        else {
                            // Stopping needs a client request under the requestID supplied by the
                            // caller, not the generated one. That request is reported cancelled
                            // and removed before the stop message is sent, so its remaining chunks
                            // are ignored.
                            if (json.getString("type").equals("fileRequestStop")) {
                                WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, json.getString("requestID"));
                                if (request == null) {
                                    return new WebRTCSendReturnValue(peerID, false, "Request does not exist", json.getString("requestID"));
                                }

                                factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelledByLocalPeer", json.getString("requestID"), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                                MyLogger.debug(C.MESSAGES_P2P, "FileRequestStop sent for request " + requestId + " : request stopped");
                                fileRequestStorage.removeRequest("client", peerID, json.getString("requestID"));
                            }
                        }
                    }
                }

                // fileRequestResponse is queued directly on the calling thread; every other
                // message goes through the timed worker below.
                if (json.getString("type").equals("fileRequestResponse")) {
                    peer.getConnection().getMessageQueue().send(json, "control", 1);
                }
                else {
                    // Each send creates its own cached thread pool so the wait can be bounded. The
                    // queue call runs on a worker thread, and the caller waits up to one second
                    // for its result.
                    ExecutorService delegate = Executors.newCachedThreadPool();
                    Future<Boolean> submit = delegate.submit(()->{
                        Thread.currentThread().setName("Send Message Thread");
                        if(this.isWebRTCConnectionOpened(peer)) {
                            peer.getConnection().getMessageQueue().send(json, "control", 1);
                            return true;
                        }
                        else{
                            this.callbacks.remove(requestId);
                            return false;
                        }
                    });
                    try {
                        // A channel that is not open drops the message: the request made for it
                        // goes too, and the caller is told.
                        if(!submit.get(1 * 1000, TimeUnit.MILLISECONDS)) {
                            // Only a fileRequest has a client record under the generated ID; the
                            // failure value tells the caller the message did not go out.
                            fileRequestStorage.removeRequest("client", peerID, requestId);
                            returnValue = new WebRTCSendReturnValue(peerID, false, "Not ready", requestId);
                        }
                    }
                    catch (TimeoutException e) {
                        // On timeout, only a fileRequest is reported as failed, matching the log
                        // about forcing an HTTP request. Other types keep the success value set
                        // earlier, and their callbacks stay registered.
                        MyLogger.debug(C.MESSAGES_P2P, "WebRTC message taking to long to be send");
                        if(json.getString("type").equals("fileRequest")) {
                            MyLogger.debug(C.MESSAGES_P2P, "FileRequest not send, forcing HTTP Request");
                            returnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), requestId);
                        }
                    }
                    catch(InterruptedException | ExecutionException ex){
                        // An interruption, or an exception thrown inside the worker, reports
                        // failure and drops the registered callback.
                        returnValue = new WebRTCSendReturnValue(peerID, false, ex.getMessage(), requestId);
                        this.callbacks.remove(requestId);
                    }
                    finally { // On enleve la tache si elle est encore en attente
                        // cancel(true) interrupts the worker if it is still running after a
                        // timeout; shutdownNow then releases the pool created for this call.
                        submit.cancel(true);
                    }
                    delegate.shutdownNow();
                }
            }
            catch(Exception e){
                // Any exception, such as a missing "type" field, produces a failure value and
                // drops any callback registered for this send.
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : "+e.getMessage());
                e.printStackTrace();
                returnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), requestId);
                this.callbacks.remove(requestId);
            }
        }
        MyLogger.trace(C.MESSAGES_P2P, "Message sent, ready to return value : "+returnValue);
        return returnValue;
    }

    /**
     * Wraps plain text as a JSON object of type "string" with the text in "message" and queues it
     * as a control message. Returns null on success or for an unknown peer, and a failure value
     * when the channel is not open or the send throws.
     */
    public WebRTCSendReturnValue sendMessage(String peerID, String message){
        OtherPeerInfosStorage peer = peerListStorage.getPeerFromList(peerID);
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        String requestId =  UUID.randomUUID().toString();
        WebRTCSendReturnValue returnValue = null;
        if(peer != null){
            JSONObject json = new JSONObject();
            try {
                json.put("type", "string");
                json.put("message", message);
                if(this.isWebRTCConnectionOpened(peer)){
                    peer.getConnection().getMessageQueue().send(json, "control", 1);
                }
                else{
                    returnValue = new WebRTCSendReturnValue(peerID, false, "Not ready", requestId);
                    this.callbacks.remove(requestId);
                }
            }
            catch(Exception e){
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : "+e.getMessage());
                e.printStackTrace();
                returnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), requestId);
                this.callbacks.remove(requestId);
            }
        }
        return returnValue;
    }

    /**
     * Queues a raw binary buffer on the message queue as "data" with argument 2. Nothing is
     * returned: a closed channel is skipped silently and a send error is only logged, so callers
     * cannot tell whether the buffer went out.
     */
    public void sendMessage(String peerID, byte[] message){

        OtherPeerInfosStorage peer = peerListStorage.getPeerFromList(peerID);
        String requestId =  UUID.randomUUID().toString();
        WebRTCSendReturnValue returnValue = null;
        if(peer != null){
            try {
                if(this.isWebRTCConnectionOpened(peer)){
                    peer.getConnection().getMessageQueue().send(message, "data", 2);
                }
                else{
                    returnValue = new WebRTCSendReturnValue(peerID, false, "Not ready", requestId);
                    this.callbacks.remove(requestId);
                }
            }
            catch(Exception e){
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : "+e.getMessage());
                e.printStackTrace();
                returnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), requestId);
                this.callbacks.remove(requestId);
            }
        }
    }

    /**
     * Any value other than "audio", after trimming, maps to VIDEO, so unknown media types are
     * treated as video. A null string throws NullPointerException.
     */
    public final MediaData.MediaType toMediaType(String mediaType) {
        if(mediaType.trim().equals("audio")) {
            return MediaData.MediaType.AUDIO;
        }
        return MediaData.MediaType.VIDEO;
    }

    /**
     * Compares only the part of peerID before the first "-" with each chain entry, returning the
     * first matching position, or -1 when there is no match.
     */
    public final int indexOfMeshPeer(String peerID, String[] mesh) {
        peerID = peerID.split("-")[0];

        for (int i = 0; i < mesh.length; i++) {
            if (mesh[i].equals(peerID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up a reason name in order and returns its position; an unknown or empty name gives -1.
     */
    public final int indexOfReason(String reason) {
        for(int i=0; i<this.reasonNames.length; i++){
            if(reason.equals(this.reasonNames[i])){
                return i;
            }
        }
        return -1;
    }
}
