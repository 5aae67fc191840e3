package com.draribex.plugin.p2pcom.Events;

import com.draribex.plugin.core.net.P2P.P2PLoader;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class stores the P2PLoader instances registered as listeners for events,
 * each under a generated id, and forwards events to them.
 */
public class EventsP2PLoader {
	public P2PFactory factory;
	/**
	 * A ConcurrentHashMap lets the emit loops iterate while loaders register or unregister on
	 * other threads, without a ConcurrentModificationException; a loader added mid-loop may or may
	 * not get that event.
	 */
	public ConcurrentHashMap<String, P2PLoader> loaders = new ConcurrentHashMap<>();
	public MyLogger logger;

	/**
	 * A EventsP2PLoader is linked to a factory, so do its associated P2PLoaders
	 *
	 * @param factory
	 */
	public EventsP2PLoader(P2PFactory factory) {
		this.factory = factory;
		this.logger = factory.myLogger();
	}

	/**
	 * Launch the events of type "fileReceived" for all registered P2PLoaders
	 *
	 * @param eventName
	 * @param status
	 * @param date
	 * @param data
	 * @param sizeTotal
	 */
	public void emit(String eventName, String status, Date date, byte[] data, int sizeTotal) {
		// The event name is checked inside the loop, so an unmatched name, or an empty map, calls
		// no loader at all.
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			if (eventName.equals("fileReceived"))
				entry.getValue().onFileReceived(status, data, date, sizeTotal);
		}
	}

	/**
	 * Register a P2PLoader into the loaders list.
	 *
	 * @param loader
	 * @return the generated id
	 */
	public String registerP2PLoader(P2PLoader loader) {
		// Each call gets a fresh random id, so registering the same loader twice gives two ids and
		// that loader receives every event twice.
		String uuid = UUID.randomUUID().toString();
		loaders.put(uuid, loader);
		MyLogger.trace(C.EVENTS_P2P, "[EventsP2PLoader] P2P Loader registered for events. Number registered :  "
				+ loaders.size());
		return uuid;
	}

	/**
	 * Delete a P2PLoader from the loaders list according to it's ID
	 *
	 * @param id
	 */
	public void unregisteredP2PLoader(String id) {
		// Removing an unknown id does nothing; a null id throws, as ConcurrentHashMap rejects null
		// keys.
		loaders.remove(id);
		MyLogger.trace(C.EVENTS_P2P, "[EventsP2PLoader] P2P Loader unregistered for events. Number registered :  "
				+ loaders.size());
	}

	/**
	 * Launch event of type "fileReceivedPartial" for all registered P2PLoaders
	 *
	 * @param eventName
	 * @param videoId
	 * @param received
	 * @param response
	 */
	public void emit(String eventName, String videoId, long received, byte[] response) {
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			// The callback takes the response before the received count, unlike this method's
			// parameter order.
			if (eventName.equals("fileReceivedPartial"))
				entry.getValue().onFileReceivedPartial(videoId, response, received);
		}
	}

	/**
	 * Launch event of type "fileRequestStatus" for all registered P2PLoaders,
	 * reporting the download progress of a request.
	 *
	 * @param eventName
	 * @param videoId
	 * @param requestId
	 * @param bytesReceived
	 * @param sizeTotal
	 * @param received
	 */
	public void emit(String eventName, String videoId, String requestId, long bytesReceived, long sizeTotal,
			int received) {
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			if (eventName.equals("fileRequestStatus"))
				entry.getValue().onDownloadProgress(requestId, bytesReceived, sizeTotal, videoId, "", received);
		}
	}

	/**
	 * Launch event of type "fileRequestStatus" for all registered P2PLoaders. Used
	 * for client side
	 *
	 * @param eventName
	 * @param videoId
	 * @param message
	 * @param idPeer
	 * @param type
	 * @param index
	 * @param source
	 * @param requestId
	 * @param receivedStart
	 * @param bytesReceived
	 * @param sizeTotal
	 * @param received
	 */
	public void emit(String eventName, String videoId, String message, String idPeer, int type, int index,
			String source, String requestId, Date receivedStart, long bytesReceived, long sizeTotal, int received) {
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			if (eventName.equals("fileRequestStatus"))
				entry.getValue().onDownloadProgress(requestId, bytesReceived, sizeTotal, videoId, idPeer, -1);
		}
	}

	/**
	 * Launch event of type "fileRequestSatus" for all registered P2PLoaders. Used
	 * when stopping a request.
	 *
	 * @param eventName
	 * @param status
	 * @param message
	 * @param source
	 * @param idPeer
	 * @param requestId
	 * @param sendingStart
	 * @param sendingEnd
	 * @param bytes
	 */
	public void emit(String eventName, String status, String message, String source, String idPeer,
			String requestId, Date sendingStart, Date sendingEnd, long bytes) {
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			if (eventName.equals("fileRequestStatus"))
				entry.getValue().onDownloadProgress(requestId, 0, 0, message, "", -1);
		}
	}

	/**
	 * Event of type "peerConnectedRefreshed"; registered P2PLoaders are not
	 * notified of it.
	 *
	 * @param eventName
	 * @param connectedPeers
	 */
	public void emit(String eventName,
			ArrayList<HashMap<String, String>> connectedPeers) {
		for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
			if (eventName.equals("peerConnectedRefreshed"))
				;
		}
	}

}
