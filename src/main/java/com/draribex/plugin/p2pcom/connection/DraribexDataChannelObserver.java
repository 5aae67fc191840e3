package com.draribex.plugin.p2pcom.connection;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;

/**
 * This class is launched as an observer for the WebRTC dataChannel. It hands
 * received messages to the message service and reports channel state changes.
 */
public class DraribexDataChannelObserver implements DataChannel.Observer {
	public final String peerId;
	public final P2PFactory factory;
	/**
	 * A cached pool runs each message on its own or a reused thread, so messages from one peer can
	 * be handled concurrently and out of order.
	 */
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public final Events events;
	public final DraribexPeerConnection connection;
	/**
	 * Queued data is sent again once the buffered amount drops to or below this many bytes.
	 */
	public long bufferThreshold = 5000000;

	/**
	 * DataChannel observer initialise by Draribex Peer Connections.
	 *
	 * @param peerId
	 * @param factory
	 * @param connection
	 */
	public DraribexDataChannelObserver(String peerId, P2PFactory factory, DraribexPeerConnection connection) {
		this.factory = factory;
		this.peerId = peerId;
		this.connection = connection;
		this.events = factory.getEvents();
	}

	/**
	 * Records the buffered amount of the channel and sends queued data once it
	 * is at or below the threshold
	 */
	@Override
	public void onBufferedAmountChange(long previousAmount) {
		MyLogger.trace(C.DATA_CHANNEL, "Buffered amounted in dataChannel with peer " + peerId + " : " + previousAmount);
		// The amount is stored before sending so the queue works from the current value.
		connection.getMessageQueue().setCurrentBufferAmount(previousAmount);
		if (previousAmount <= bufferThreshold)
			connection.getMessageQueue().sendQueueData();
	}

	/**
	 * Copies the received data and hands it to the message service on a worker
	 * thread
	 *
	 * @param buffer contain the messaged received
	 */
	@Override
	public void onMessage(final DataChannel.Buffer buffer) {

		MyLogger.debug(C.DATA_CHANNEL, "Message receive from : " + peerId);

		final ByteBuffer bb = buffer.data;
		MyLogger.trace(C.DATA_CHANNEL, "[DataChannelObserver] Start laucnhing thread to treat message : " + peerId);
		// The bytes are copied on the callback thread, so the worker never reads the channel's
		// ByteBuffer after onMessage returns.
		byte[] message = new byte[bb.remaining()];
		bb.get(message);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("QMessage");
				factory.getMessageService().receiveMessage(peerId, message);
			}

		});

		MyLogger.trace(C.DATA_CHANNEL, "End launching thread to treat message : " + peerId);

	}

	/**
	 * State changed in dataChannel when connection is open
	 */
	@Override
	public void onStateChange() {
		if (connection.getDataChannel() != null) {
			MyLogger.debug(C.DATA_CHANNEL, "Data Channel state changed : " + connection.getDataChannel().state());
			if (connection.getDataChannel().state() == DataChannel.State.OPEN) {
				// An open channel means this peer is connected to someone, so it is no longer
				// first in its group; disconnect uses this flag to decide on regrouping.
				factory.getPeersConnectionManager().setFirstInGroup(false);
				MyLogger.debug(C.DATA_CHANNEL, "Channel Connected with " + peerId);
				ArrayList<HashMap<String, String>> connectedPeers = new ArrayList<>();
				HashMap<String, String> peer = new HashMap<>();
				peer.put("modification", "add");
				peer.put("uuid", peerId);
				connectedPeers.add(peer);
				events.getEventsP2PLoader().emit("peerConnectedRefreshed", connectedPeers);
			} else if (connection.getDataChannel().state() == DataChannel.State.CLOSED) {
				MyLogger.debug(C.DATA_CHANNEL, "Channel closed with " + peerId);
			}

		}
	}

	/**
	 * Messages already queued still run. A message arriving after shutdown makes execute throw
	 * RejectedExecutionException.
	 */
	public void closeExecutor() {
		if (executor != null)
			if (!executor.isShutdown())
				executor.shutdown();
	}

}
