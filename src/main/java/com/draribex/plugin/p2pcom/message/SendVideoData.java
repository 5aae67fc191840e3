/*
 * Serves stored media segment bytes to peers over the message service. Peers' file requests become
 * subscriptions kept in a shared list guarded by this object's lock. publishData runs on a single
 * background thread and matches newly stored segments against that list; it either streams the
 * whole segment through sendData or refuses a mismatched quality or storage URL. sendAvailableData
 * streams the pieces of a partly stored segment, tracking each subscription's sent byte spans with
 * getMissingRanges and addSentRange so later calls skip what was recorded. Every binary message is
 * a 16-byte request ID, an 8-byte big-endian byte offset, then the payload.
 */
package com.draribex.plugin.p2pcom.message;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.Subscription;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.plugin.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVideoData {
    /**
     * Payload bytes per binary chunk, 15900; each chunk message carries 24 more bytes of request
     * ID and offset on top.
     */
    public long chunkSize = 16000-100;
    public P2PFactory p2pFactory;
    public MyLogger logger;
    public Events events;
    /**
     * Read and changed only under this object's lock: peers' requests add to it while the executor
     * publishes data.
     */
    public ArrayList<Subscription> subscriptions;

    /**
     * One worker thread, so publishData tasks run one at a time in submission order and never
     * overlap each other; they still contend with peers' requests for the subscriptions lock.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SendVideoData(P2PFactory p2pFactory) {
        this.p2pFactory = p2pFactory;
        this.logger = p2pFactory.myLogger();
        this.events = p2pFactory.getEvents();
        subscriptions = new ArrayList<>();
    }

    /**
     * Big-endian (ByteBuffer's default order) 8-byte form of the offset placed after the request
     * ID in each binary message; e.g. 15900 becomes 00 00 00 00 00 00 3E 1C.
     */
    public final byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8); // 8 bytes for a long
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * requestID, mediaType, videoID, segmentNumber and quality are required, so a missing or
     * mistyped field throws, is logged, and nothing is added. storageUrl defaults to empty, which
     * publishData treats as matching any URL; without a range the range stays null until
     * sendAvailableData fills it with the whole segment.
     */
    public synchronized void createSubscription(String peerID, JSONObject message){
        try {

            String requestID = message.getString("requestID");
            String type = message.getString("mediaType");
            String videoID = message.getString("videoID");
            double segmentNumber = message.getDouble("segmentNumber");
            int quality = message.getInt("quality");
            String storageUrl = "";
            if(message.has("storageUrl")) {
                storageUrl = message.getString("storageUrl");
            }
            Range range = null;
            if(message.has("range")){
                range = new Range(message.getJSONObject("range").getLong("start"), message.getJSONObject("range").getLong("end"));
            }
            Subscription sub = new Subscription(peerID, requestID, type, videoID, segmentNumber, quality, range, storageUrl);
            subscriptions.add(sub);
            MyLogger.debug(C.SENDING_DATA, "Create subscription for " + type + " segment " + segmentNumber + " with peer " + peerID);
        }catch(Exception e ){
            MyLogger.debug(C.SENDING_DATA, "Error creating subscription : " + e.getMessage());
        }

    }

    /**
     * True when any subscription has this type and segment number, whichever video, quality or
     * peer it is for; Objects.equals lets a null type match a subscription whose type is null.
     */
    public synchronized boolean hasSubscriptionForSegment(String type, double segmentNumber){
        boolean ret = false;
        int index = -1;
        for(int i = 0;i < subscriptions.size(); i++){
            if( Objects.equals(subscriptions.get(i).getType(), type) && subscriptions.get(i).getSegmentNumber() == segmentNumber){
                index = i;
                break;
            }
        }
        if(index > -1){
            ret = true;
        }
        return ret;
    }

    /**
     * Every matching subscription gets a refusal with reason "6" and is removed.
     */
    public synchronized void invalidateSubscription(String videoID, String mediaType, double segmentNumber, int quality){
        for(int i = 0;i < subscriptions.size(); i++){
            Subscription sub = subscriptions.get(i);
            if(sub.getType().equals(mediaType) && sub.getVideoID().equals(videoID) && sub.getSegmentNumber() == segmentNumber && sub.getQuality() == quality){
                MyLogger.debug("DL", "Invalidate subscription" + sub.getSegmentNumber() + " " + sub.getType());
                Message messageService = p2pFactory.getMessageService();
                Map<String, Object> response = new HashMap<String, Object>();
                response.put("type", "fileRequestResponse");
                response.put("requestID", sub.getRequestID());
                response.put("valid", false);
                // The reason goes out as the string "6", whereas sendWrongQuality sends the number
                // 4.
                response.put("reason", "6");
                response.put("after", -1);
                response.put("before", -1);
                messageService.sendMessage(sub.getPeerID(), new JSONObject(response), null);
                // Stepping i back after the removal keeps the element that slid into slot i from
                // being skipped.
                subscriptions.remove(i--);
            }
        }
    }

    public void publishData(MediaData.MediaType mediaType, String videoID, double segmentNumber, int quality, QualityData data, String storageUrl ){
        // The work runs on the executor thread, so callers return at once and see neither result
        // nor error.
        executor.execute(() -> {
            Thread.currentThread().setName("Publish Data Thread");
            GeneralSettings generalSettings = this.p2pFactory.factoryDraribex().getGeneralSettings();

            // findSubscriptions copies the matches under the lock, so this loop sends without
            // holding it; quality is not filtered there but checked per subscription below.
            ArrayList<Subscription> correspondingSubscriptions =  this.findSubscriptions(Util.parseMediaType(mediaType), videoID, segmentNumber);

            for(Subscription subscription : correspondingSubscriptions){
                // A URL mismatch counts only when URL checking is enabled and the subscription
                // named a non-empty storage URL that differs from the published one.
                boolean wrongUrl = generalSettings.getCheckUrls() && !subscription.getStorageUrl().equals("") && !subscription.getStorageUrl().equals(storageUrl);
                if((data.getData() != null) && subscription.getQuality() == quality && !wrongUrl){
                    // An init subscription already got its response header from sendAvailableData,
                    // so it is only logged here. Otherwise sendData sends the full segment and
                    // also removes the subscription from the list.
                    if(!subscription.isInit()) {
                        MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION FULL SEGMENT : " + data);
                        this.sendData(subscription.getPeerID(), subscription.getAsJson(), data);
                    }else{
                        MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION DATA RECEIVED BUT INIT PASSED " + segmentNumber + " " +mediaType + " " + data);
                    }
                }else{
                    // A wrong URL is checked first and answered with the same reason-4 refusal as
                    // a quality mismatch, carrying the published quality; neither refusal removes
                    // the subscription.
                    if(wrongUrl) {
                        sendWrongQuality(subscription.getPeerID(), subscription.getRequestID(), quality);
                    }else if(subscription.getQuality() != quality){
                        MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION WRONG QUALITY " + segmentNumber + " " + mediaType);
                        sendWrongQuality(subscription.getPeerID(), subscription.getRequestID(), quality);
                    } else if(data.getData() == null) {
                        try {
                            MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION PARTIAL SEGMENT : " + segmentNumber + " " +mediaType);
                        } catch (Exception e) {
                            MyLogger.error(C.SENDING_DATA, "ERROR " + segmentNumber + " " +mediaType +" " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * The loop has no break, so with duplicate peer and request pairs only the last match is
     * removed; no match leaves the list unchanged.
     */
    public synchronized void removeSubscription(String peerID, String requestID){
        int index = -1;
        for(int i = 0;i < subscriptions.size(); i++){
            Subscription sub = subscriptions.get(i);
            if(sub.getPeerID().equals(peerID) && sub.getRequestID().equals(requestID)){
                index = i;
            }
        }
        if(index >= 0){
            subscriptions.remove(index);
            MyLogger.debug(C.SENDING_DATA, "Subscription removed with peer " + peerID);
        }
    }

    /**
     * Sends whichever stored pieces of the subscribed segment can extend what this subscription
     * has already received. It needs stored data with at least one piece and a non-negative size,
     * else it does nothing. Errors, including a malformed request ID, are logged and end the call.
     */
    public void sendAvailableData(Subscription subscription){

        Message messageService = p2pFactory.getMessageService();
        QualityData data = p2pFactory.getVideoStorage().getData(Util.parseMediaType(subscription.getType()), subscription.getVideoID(), subscription.getSegmentNumber(), subscription.getQuality());
        if(data != null && data.getSubData().size()>0 && data.getSize() >= 0) {
            try {
                // Computed once and put in front of every binary message for this request.
                byte[] header = uuidToBytes(subscription.getRequestID());

                Collections.sort(data.getSubData());

                long segmentSize = data.getSize();

                // A stored size of 0 is treated as unknown, so the default range becomes
                // open-ended, up to POSITIVE_INFINITY-1.
                if(segmentSize == 0) {
                    segmentSize = Util.POSITIVE_INFINITY;
                }else{
                    MyLogger.trace(C.SENDING_DATA, " Data size received from direct P2P " + subscription.getType() + " " + segmentSize);
                }
                Range range;
                if(subscription.getRange() != null) {
                    range = subscription.getRange();
                }else{
                    range   = new Range(0L, segmentSize-1);
                }
                // An open-ended range, from a size unknown when it was built, is closed at the
                // now-known segment's last byte.
                if(range.getEnd() == (Util.POSITIVE_INFINITY)-1 && segmentSize != Util.POSITIVE_INFINITY){
                    range.setEnd(segmentSize-1);
                }

                // Stored so getMissingRanges, which reads the subscription's range, sees the same
                // bounds.
                subscription.setRange(range);

                // Only the first call for a subscription sends the response header and marks it
                // init, so later calls and publishData send no second header. numberOfChunks is -1
                // since pieces arrive over several calls; segmentSize is the raw stored size,
                // which may be 0.
                if(!subscription.isInit()) {
                    Map<String, Object> response = new HashMap<String, Object>();
                    response.put("type", "fileRequestResponse");
                    response.put("requestID", subscription.getRequestID());
                    response.put("valid", true);
                    response.put("byteStart", subscription.getRange().getStart());
                    response.put("size", subscription.getRange().getSize());
                    if(range.getEnd().longValue() == Util.POSITIVE_INFINITY-1){
                        response.put("size", null);
                    }
                    response.put("numberOfChunks", -1);
                    response.put("segmentSize", data.getSize());

                    messageService.sendMessage(subscription.getPeerID(), new JSONObject(response), null);
                    subscription.setInit(true);
                }

                for (int i = 0; i < data.getSubData().size(); i++) {
                    SubVideoData subData = data.getSubData().get(i);
                    boolean canSend = false;
                    // Recomputed for each piece because addSentRange below changes the sent list
                    // whenever a piece goes out.
                    ArrayList<Range> missingRanges = getMissingRanges(subscription);

                    byte[] finalData = subData.getData();
                    long finalFrom = subData.getStart();
                    long finalTo = subData.getEnd();
                    long finalSize = subData.getSize();

                    // Takes the first missing range the piece can serve: sendAll when the piece
                    // lies inside it, sendBegin when the piece covers its start, sendEnd when it
                    // covers its end; the trimming cases keep only the overlap. E.g. missing
                    // 100–500 and piece 50–300 gives sendBegin, from 100 to 300, copying piece
                    // offsets 50 up to 251.
                    for (int j = 0; j < missingRanges.size(); j++) {
                        boolean sendBegin = (subData.getStart() <= missingRanges.get(j).getStart() && (subData.getEnd() > (missingRanges.get(j).getStart())));
                        boolean sendEnd = (subData.getStart() <= missingRanges.get(j).getEnd() && (subData.getEnd() > (missingRanges.get(j).getEnd())));
                        boolean sendAll = ((subData.getStart() >= missingRanges.get(j).getStart() && subData.getEnd() <= missingRanges.get(j).getEnd()));

                        if(sendAll){
                            canSend = true;
                        }else if (sendBegin && sendEnd) {
                            canSend = true;
                            finalFrom = missingRanges.get(j).getStart();
                            finalTo = missingRanges.get(j).getEnd();
                            finalData = Arrays.copyOfRange(subData.getData(), (int)(missingRanges.get(j).getStart()-subData.getStart()), (int)((missingRanges.get(j).getEnd()-subData.getStart())+1));
                            finalSize = missingRanges.get(j).getEnd()-missingRanges.get(j).getStart();
                        }else if (sendBegin) {
                            canSend = true;
                            finalFrom = missingRanges.get(j).getStart();
                            finalTo = subData.getEnd();
                            finalData = Arrays.copyOfRange(subData.getData(), (int)(missingRanges.get(j).getStart()-subData.getStart()),(int)((subData.getEnd()-subData.getStart())+1));
                            finalSize = subData.getEnd() - missingRanges.get(j).getStart();
                        } else if (sendEnd) {
                            canSend = true;
                            finalFrom = subData.getStart();
                            finalTo = missingRanges.get(j).getEnd();
                            finalData = Arrays.copyOfRange(subData.getData(), 0, (int)((missingRanges.get(j).getEnd()-subData.getStart())+1));
                            finalSize = missingRanges.get(j).getEnd() - subData.getStart();
                        }


                        // Only send when the missing range starts exactly where the piece to send
                        // begins
                        if(missingRanges.get(j).getStart().longValue() != finalFrom){
                            // E.g. a piece 200–300 inside missing 100–500 passes sendAll but
                            // starts at 200, so it is held back and the loop tries later missing
                            // ranges; what the peer gets stays contiguous from each gap's start.
                            canSend = false;
                        }else{
                            MyLogger.trace(C.SENDING_DATA, "Data ok for direct sending " + missingRanges.get(j).getStart() + " " +  subData.getStart() + " " + subscription.getType() + " " + subscription.getSegmentNumber());
                        }

                        if(canSend)
                            break;
                    }

                    if (canSend) {

                        // Longer pieces are split; e.g. finalSize 40000 gives ceil(40000/15900) =
                        // 3 chunks at offsets finalFrom, finalFrom+15900 and finalFrom+31800, the
                        // last cut at the end of finalData.
                        if (finalSize > chunkSize) {
                            int numberOfChunks = (int) Math.ceil(finalSize / (1.0f * chunkSize));

                            for (int j = 0; j < numberOfChunks; j++) {

                                byte[] toSend = null;
                                try {
                                    byte[] chunk = Arrays.copyOfRange(finalData, (int) (j * chunkSize), (int) Math.min((j + 1) * chunkSize, finalData.length));
                                    toSend = concatBytes(new byte[][]{header, this.longToBytes(j * chunkSize + finalFrom), chunk});
                                } catch (Exception ex) {
                                    // A failure building a chunk ends the chunk loop; addSentRange
                                    // below still runs for the whole span.
                                    break;
                                }
                                messageService.sendMessage(subscription.getPeerID(), toSend);
                            }
                            // Recording the span makes the next getMissingRanges skip it and lets
                            // addSentRange join it to a touching span.
                            addSentRange(finalFrom, finalTo, subscription.getDataSent());
                            MyLogger.trace(C.SENDING_DATA,"Data ok in direct send " + finalFrom + " " + subscription.getType() + " " + subscription.getSegmentNumber());
                        } else {
                            byte[] toSend = concatBytes(new byte[][]{header, this.longToBytes(finalFrom), finalData});
                            messageService.sendMessage(subscription.getPeerID(), toSend);
                            addSentRange(finalFrom, finalTo, subscription.getDataSent());
                            MyLogger.trace(C.SENDING_DATA,"Data ok in direct send " + finalFrom + " " + subscription.getType() + " " + subscription.getSegmentNumber());
                        }
                    }else{
                        // When a piece could not be sent but ends at the known segment size, a
                        // message of just the header and the 8-byte range size, with no payload,
                        // is sent; the log calls it the end-of-data signal.
                        if(subData.getEnd() == segmentSize){
                            byte[] toSend = concatBytes(new byte[][]{header, this.longToBytes(range.getSize())});
                            messageService.sendMessage(subscription.getPeerID(), toSend);
                            MyLogger.trace(C.SENDING_DATA, "Send empty data to signal end of data when no size in direct P2P");
                        }
                    }
                }
            }catch(Exception e ){
                MyLogger.error(C.SENDING_DATA, "Error sending available data : " + e.getMessage());
            }
        }
    }

    /**
     * Sends a whole stored segment, or the requested range of it, to one peer in one call: drops
     * the matching subscription, sends a valid fileRequestResponse, then streams chunks. It needs
     * data with non-null bytes and a matching request record in FileRequestStorage; that record is
     * looked up after the response goes out, so when it is missing the exception is logged and no
     * chunks follow.
     */
    public void sendData(String peerID,JSONObject message, QualityData data) {
        try{
            MyLogger.debug(C.SENDING_DATA, "Sending file : " + message.getDouble("segmentNumber") + " " + message.getString("mediaType") + "to peer " + peerID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message messageService = p2pFactory.getMessageService();
        FileRequestStorage fileRequestStorage = p2pFactory.getFileRequestStorage();
        try {
            int index = -1;
            // Drops this request's subscription, if it has one.
            synchronized (this) {
                for(int j = 0;j < subscriptions.size(); j++){
                    if(subscriptions.get(j).getPeerID().equals(peerID) && subscriptions.get(j).getRequestID().equals(message.getString("requestID"))){
                        index = j;
                        break;

                    }
                }
                // Once removed, later publishData runs no longer find this request; the lock
                // covers only this lookup and removal, not the sending.
                if(index > -1) {
                    subscriptions.remove(index);
                    MyLogger.trace(C.SENDING_DATA, "Removed subscription in sendData " + message.getDouble("segmentNumber") + " " + message.getString("mediaType"));
                }
            }

            Range range;
            if(message.has("range")) {
                range = new Range(message.getJSONObject("range").getLong("start"), message.getJSONObject("range").getLong("end"));
            }else{
                // Without a range the whole segment is sent, 0 to size-1.
                range = new Range(0L, (data.getSize()-1));
            }
            MyLogger.trace(C.SENDING_DATA, "Begin sending data for request : " + message.getString("requestID"));

            Map<String, Object> response = new HashMap<String, Object>();
            response.put("type", "fileRequestResponse");
            response.put("requestID", message.getString("requestID"));
            response.put("valid", true);
            response.put("byteStart", range.getStart());
            response.put("size", range.getSize());
            // Math.ceil returns a double, so numberOfChunks goes out as a decimal number here,
            // while the loop below uses its int cast.
            response.put("numberOfChunks", Math.ceil(range.getSize() / (1.0f * chunkSize)));
            response.put("segmentSize", data.getSize());
            response.put("range", range);

            messageService.sendMessage(peerID, new JSONObject(response), null);


            int numberOfChunks = (int) Math.ceil(range.getSize() / (1.0f * chunkSize));
            WebRTCDraribexRequest req = fileRequestStorage.getRequest("server", peerID, message.getString("requestID"));
            if(req == null){
                throw new Exception("REQUEST NULL IN SEND VIDEO " + peerID + " " + message.getString("requestID"));
            }
            byte[] buffer = data.getData();
            byte[] header = uuidToBytes(message.getString("requestID"));

            MyLogger.trace(C.SENDING_DATA, "Total chunk size : " + data.getSize());
            MyLogger.trace(C.SENDING_DATA, "Header before encryption : " + message.getString("requestID"));

            for (int i = 0; i < numberOfChunks; i++) {
                long from = 0;
                long to = 0;
                byte[] bytesToSend;
                try {
                    // Offsets are absolute within the segment; e.g. range 1000–40999 gives chunks
                    // 1000–16900, 16900–32800 and 32800–41000, end exclusive, the last capped at
                    // end+1 and at the buffer length.
                    from = i * chunkSize;
                    from += range.getStart();
                    to = Math.min(((i + 1) * chunkSize)+range.getStart(), range.getEnd()+1L);
                    if (to > buffer.length) {
                        to = buffer.length;
                    }

                    bytesToSend = concatBytes(new byte[][]{header, this.longToBytes(from), Arrays.copyOfRange( buffer, (int) from, (int) to)});
                    MyLogger.trace(C.SENDING_DATA,"Request " + message.getString("requestID") + ": sending Chunk from " + from + " to " + to);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    MyLogger.error(C.SENDING_DATA, "Error ArrayIndexOutOfBoundsException in loop in sendVideoData : " + ex.getMessage());
                    MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                    ex.printStackTrace();
                    break;
                }catch (IllegalArgumentException ex) {
                    MyLogger.error(C.SENDING_DATA, "Error IllegalArgumentException in loop in sendVideoData : " + ex.getMessage());
                    MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                    MyLogger.error(C.SENDING_DATA, "Franges from : " + range.getStart() + " // to : " + range.getEnd() + " bufferSize :  " + buffer.length);
                    ex.printStackTrace();
                    break;
                }catch (Exception e){
                    MyLogger.error(C.SENDING_DATA, "Error in loop in sendVideoData : " + e.getMessage());
                    e.printStackTrace();
                    break;
                }
                // The counter grows by the full message length, payload plus 24 header bytes,
                // before the progress event is emitted and the chunk is sent.
                req.setBytesSent(req.getBytesSent() + bytesToSend.length);
                events.getEventsP2PLoader().emit("fileRequestStatus", "", req.getVideoID(), req.getBytesSent(), req.getExpectedSize(), req.getDepth());
                req.setSending(true);
                messageService.sendMessage(peerID, bytesToSend);

            }
            MyLogger.trace(C.SENDING_DATA, "Data correctly sent " + message.getDouble("segmentNumber") + " " +message.getString("mediaType"));
            MyLogger.debug(C.SENDING_DATA, "End sending data for request : " + message.getString("requestID") + " to peer " + peerID);
        } catch (Exception e) {
            MyLogger.error(C.SENDING_DATA, "Error in sendVideoData : " + e.getMessage());
        }
    }

    /**
     * Refusal with the number 4 as reason, carrying the quality that was published; publishData
     * uses it for both quality and URL mismatches.
     */
    public void sendWrongQuality(String peerID, String requestID, int quality){
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("type", "fileRequestResponse");
        response.put("requestID", requestID);
        response.put("valid", false);
        response.put("reason", 4);
        response.put("quality", quality);
        response.put("after", -1);
        response.put("before", -1);
        p2pFactory.getMessageService().sendMessage(peerID, new JSONObject(response), null);
    }

    /**
     * Gaps between the subscription's range and its sorted sent spans, each gap starting where a
     * sent span ends; e.g. range 0–999 with sent 0–300 and 500–700 gives 300–500 and 700–999.
     * Sorting is in place, reordering the subscription's own list, and the range must already be
     * set, as sendAvailableData does first.
     */
    public final ArrayList<Range> getMissingRanges(Subscription subscription){


        long start = subscription.getRange().getStart();
        long end = subscription.getRange().getEnd();
        ArrayList<Range> uncoveredRanges = new ArrayList<>();
        Collections.sort(subscription.getDataSent());
        for (int i = 0; i < subscription.getDataSent().size(); i++) {
            Range dataRange = subscription.getDataSent().get(i);
            if (start < dataRange.getStart()) {
                uncoveredRanges.add(new Range(start, dataRange.getStart()));
            }
            start = dataRange.getEnd();
        }

        if (start < end) {
            uncoveredRanges.add(new Range(start, end));
        }

        return uncoveredRanges;
    }

    /**
     * Extends the first sorted span that touches the new one, either one starting at to or one
     * ending at from; only one span grows, so spans on both sides are not joined. With no touching
     * span the new one is added and the list re-sorted. E.g. [0–300] plus 300–600 becomes [0–600].
     */
    public final void addSentRange(long from, long to, ArrayList<Range> rangeArrayList){
        Collections.sort(rangeArrayList);
        boolean stop = false;
        int i = 0;
        while(!stop && i < rangeArrayList.size()){
            Range r = rangeArrayList.get(i);
            if(r.getStart() == to){
                r.setStart(from);
                stop = true;
            }else if(r.getEnd() == from){
                r.setEnd(to);
                stop = true;
            }
            i++;
        }
        if(!stop){
            rangeArrayList.add(new Range(from, to));
            Collections.sort(rangeArrayList);
        }
    }

    /**
     * Returns a new list so callers can iterate it outside the lock; matching ignores quality and
     * peer.
     */
    public final synchronized ArrayList<Subscription> findSubscriptions(String type, String videoID, double segmentNumber){
        ArrayList<Subscription> subs = new ArrayList<>();
        for(Subscription sub : subscriptions){
            if(sub.getType().equals(type) && sub.getVideoID().equals(videoID) && sub.getSegmentNumber() == segmentNumber){
                subs.add(sub);
            }
        }
        return subs;
    }

    /**
     * Turns a 36-character hyphenated ID into 16 bytes, two hex digits per byte; e.g. a leading
     * "ff" becomes byte -1. Non-hex digits make Integer.parseInt throw NumberFormatException.
     */
    public final byte[] uuidToBytes(String uuid) throws Exception {
        // Handling for null UUID
        if (uuid == null) {
            return new byte[16]; // Return a 16-byte array of zeros
        }

        // Remove hyphens and convert to bytes
        String trimmedUuid = uuid.replace("-", "");
        // With 36 characters before and 32 after removing hyphens, the ID must hold exactly four
        // hyphens.
        if (uuid.length() != 36 || trimmedUuid.length() != 32) {
            throw new Exception("Invalid UUID string: " + uuid);
        }

        byte[] uuidBytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            int index = i * 2;
            uuidBytes[i] = (byte) Integer.parseInt(trimmedUuid.substring(index, index + 2), 16);
        }
        return uuidBytes;
    }

    /**
     * Joins the arrays in the given order into one new array, so header, offset and payload leave
     * as one message.
     */
    public final byte[] concatBytes(byte[][] arrays) throws IOException {
        ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();

        for (byte[] array : arrays) {

            tmpStream.write(array);
        }

        return tmpStream.toByteArray();
    }

}
