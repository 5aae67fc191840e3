/*
 * Sends JSON text and binary payloads to one peer over a WebRTC data channel. A payload goes out
 * at once when the buffered amount is within the threshold and nothing is queued; otherwise it is
 * queued, kept sorted by DraribexRTCMessage's ordering, and drained by sendQueueData. Only
 * setCurrentBufferAmount changes the buffered amount, and sends never update it. Binary sends
 * report byte counts to the analytics service, tagged by the peer's locality, and the send paths
 * set p2pSentLastPeriod.
 */
package com.draribex.plugin.p2pcom.message;

import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.DataChannel;

public class MessageQueue {

    /**
     * 10,000,000 bytes; the product fits in an int. The gates use <=, so sending is still allowed
     * when the buffered amount equals the threshold exactly.
     */
    public long bufferThreshold= 1000000 * 10;
    /**
     * Because sends never change this, once sendQueueData enters its loop it keeps sending until
     * the queue is empty, unless the value is set elsewhere in the meantime.
     */
    public long currentBufferAmount = 0;
    public MyLogger logger;
    public P2PFactory factory;
    public String peerId;
    public LinkedList<DraribexRTCMessage> pendingMessages;
    public DataChannel dataChannel;

    public MessageQueue(P2PFactory factory, String peerId, DataChannel datachannel){
        this.factory = factory;
        this.logger = factory.myLogger();
        this.peerId = peerId;
        this.dataChannel = datachannel;
        pendingMessages = new LinkedList<>();
    }

    /**
     * Method to remove all data in message queue that matches the streamId
     * @param streamId to match the data in message queue
     */
    public void removeDataFromQueue ( String streamId ) {
        // Indices are gathered first because removing while scanning forward would shift later
        // elements and skip some.
        ArrayList<Integer> positionToRemove = new ArrayList<>();
        for ( int index = 0; index < pendingMessages.size() ; index ++ ) {
            if ( pendingMessages.get(index).streamId.equals(streamId) ) {
                positionToRemove.add(index);
            }
        }
        // Remove from the highest index down so earlier removals do not shift later positions
        for ( int counter = positionToRemove.size() - 1 ; counter >= 0; counter -- ) {
            // The Integer is unboxed to int, so remove uses the index overload rather than
            // remove(Object). Example: matches at 1 and 3 in a five-item list; removing 3 and then
            // 1 leaves the original items 0, 2 and 4.
            int indexOfitem = positionToRemove.get(counter);
            // The message should be removed
            pendingMessages.remove(indexOfitem);
        }

        Collections.sort(pendingMessages);
    }

    public void send(JSONObject message, String streamId, int priorityLevel){
        // If the current buffered amount is smaller than the buffer threshold and
        // The current pending messages are 0, then send.
        if(currentBufferAmount <= bufferThreshold && pendingMessages.size() == 0) {

            // The JSON is serialized to UTF-8 and sent as a text frame, because the binary flag is
            // false.
            ByteBuffer buffer = ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8));
            DataChannel.Buffer myDataChannelBuffer = new DataChannel.Buffer(buffer, false);
            // The result is only logged. A failed direct send is not retried or queued.
            boolean result = dataChannel.send(myDataChannelBuffer);

            if (result) {
                MyLogger.trace(C.MESSAGE_QUEUE,"Message " + message + " sent successfully to peer " + peerId );
            } else {
                MyLogger.error(C.MESSAGE_QUEUE,"Error while sending message " + message + " to peer " + peerId );
            }

            // Direct JSON sends set the activity flag but report no byte counts.
            factory.factoryDraribex().getAnalyticsService().p2pSentLastPeriod = true;
        } else {
            // Add the message to the queue, sort it and send it based on the priority level
            DraribexRTCMessage messageToSend = new DraribexRTCMessage(message,streamId,priorityLevel);
            pendingMessages.add(messageToSend);
            // Sorting uses DraribexRTCMessage's own ordering, so pollFirst in sendQueueData always
            // takes the head of that order.
            Collections.sort(pendingMessages);
            // This is true when the buffer is under the threshold but older messages were already
            // queued. The new message then goes out in sorted order among them instead of ahead of
            // them.
            if (currentBufferAmount <= bufferThreshold && pendingMessages.size() > 0 ){
                // Send data in queue
                sendQueueData();
            }
        }

    }

    public void sendQueueData( ){
        while ( currentBufferAmount <= bufferThreshold && pendingMessages.size() > 0 ){
            // Send data from queue
            DraribexRTCMessage queuedData = pendingMessages.pollFirst();
            if (queuedData != null){
                // The stored buffer and binary flag are reused. The send result is not checked
                // here.
                DataChannel.Buffer myDataChannelBuffer = new DataChannel.Buffer(queuedData.buffer,queuedData.binary);
                dataChannel.send(myDataChannelBuffer);
                // Only binary queued messages report bytes, using the size recorded in the queued
                // message.
                if(queuedData.binary){

                    OtherPeerInfosStorage peerStorage = factory.getPeerListStorage().getPeerFromList(peerId);
                    HashMap<String, Integer> analyticsObject = new HashMap<>();
                    analyticsObject.put("bytesSent",queuedData.size);

                    if (peerStorage != null){
                        // The else-if chain tags only the first locality field equal to 1,
                        // checking ip, then city, region and country. A peer with both city and
                        // country set to 1 is counted only under "city". A missing peer or no
                        // match leaves just bytesSent.
                        if ( peerStorage.getIP() == 1) {
                            analyticsObject.put("ip",queuedData.size);
                        } else if (peerStorage.getCity() == 1) {
                            analyticsObject.put("city",queuedData.size);
                        } else if (peerStorage.getRegion() == 1 ){
                            analyticsObject.put("region",queuedData.size);
                        } else if (peerStorage.getCountry() == 1 ) {
                            analyticsObject.put("country",queuedData.size);
                        }
                    }

                    factory.factoryDraribex().getAnalyticsService().totalDataSent(analyticsObject);
                }

            }

            // The flag is set on every loop pass.
            factory.factoryDraribex().getAnalyticsService().p2pSentLastPeriod = true;
        }

    }

    /**
     * Method to set the buffered amount of bytes pending to the datachannels
     * @param currentBufferedAmount amount of bytes buffered
     */
    public void setCurrentBufferAmount(long currentBufferedAmount){
        // Setting the amount does not drain the queue. A caller must invoke sendQueueData, or a
        // later send, for queued messages to go out.
        this.currentBufferAmount = currentBufferedAmount;
    }

    /**
     * Method to send binary data
     */
    public void send(byte[] message, String streamId, int priorityLevel){

        if(currentBufferAmount <= bufferThreshold && pendingMessages.size() == 0) {

            ByteBuffer buffer = ByteBuffer.wrap(message);
            // The true flag marks the frame as binary.
            DataChannel.Buffer myDataChannelBuffer = new DataChannel.Buffer(buffer, true);
            boolean result = dataChannel.send(myDataChannelBuffer);

            if (result) {
                MyLogger.trace(C.MESSAGE_QUEUE,"Message " + Arrays.toString(message) + " sent successfully to peer " + peerId );
            } else {
                MyLogger.error(C.MESSAGE_QUEUE,"Error while sending message " + Arrays.toString(message) + " to peer " + peerId );
            }

            // Unlike the JSON path, direct binary sends report message.length to analytics, even
            // when the send returned false.
            OtherPeerInfosStorage peerStorage = factory.getPeerListStorage().getPeerFromList(peerId);
            HashMap<String, Integer> analyticsObject = new HashMap<>();
            analyticsObject.put("bytesSent",message.length);
            if (peerStorage != null){
                if ( peerStorage.getIP() == 1) {
                    analyticsObject.put("ip",message.length);
                } else if (peerStorage.getCity() == 1) {
                    analyticsObject.put("city",message.length);
                } else if (peerStorage.getRegion() == 1 ){
                    analyticsObject.put("region",message.length);
                } else if (peerStorage.getCountry() == 1 ) {
                    analyticsObject.put("country",message.length);
                }
            }
            factory.factoryDraribex().getAnalyticsService().totalDataSent(analyticsObject);
            factory.factoryDraribex().getAnalyticsService().p2pSentLastPeriod = true;

        } else {
            // This is the binary variant of the queued message, drained later by sendQueueData
            // with its binary flag preserved.
            DraribexRTCMessage messageToSend = new DraribexRTCMessage(message,streamId,priorityLevel);
            pendingMessages.add(messageToSend);
            Collections.sort(pendingMessages);
            if (currentBufferAmount <= bufferThreshold  && pendingMessages.size() > 0 ){
                sendQueueData();
            }
        }
    }
}
