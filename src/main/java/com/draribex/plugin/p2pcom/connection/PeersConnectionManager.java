/*
 * Keeps the ICE server list, the first-in-group flag and the WebRTC signalling steps for every
 * remote peer. The list starts with one STUN entry and is replaced whole by updateIceServers.
 * transferRecieved handles tracker messages: for a known peer it applies an answer, adds ICE
 * candidates or disconnects on a "disconnected" status, and for an unknown peer it builds a new
 * connection from an offer. disconnect cancels the peer's requests, closes the link, tells the
 * tracker and loaders, and may ask for a new group. firstInGroup is shared state that the data
 * channel observer sets to false once a channel opens.
 */
package com.draribex.plugin.p2pcom.connection;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * This class manage DraribexPeerConnection for each peers. It's also used to
 * parse JSON object received from the tracker.
 */
public class PeersConnectionManager {

	// List of ICEservers used for STUN/TURN
	public ArrayList<IceServer> iceServers = new ArrayList<>();

	// Factory Draribex/P2P in order to get required services
	public final P2PFactory factory;

	// Used to know if peer is first in the group
	public boolean firstInGroup;

	/**
	 * Initialise factory and add the default google STUN server
	 *
	 * @param factory
	 */
	public PeersConnectionManager(P2PFactory factory) {
		this.factory = factory;
		firstInGroup = false;

		// The default entry has no credentials, so connections can gather candidates before the
		// tracker sends its own list; updateIceServers replaces this entry rather than adding to
		// it.
		IceServer stunServer = IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
		iceServers.add(stunServer);
	}

	/**
	 * Start the disconnection procedure with another peer
	 *
	 * @param peerId
	 */
	public synchronized void disconnect(String peerId) {
		MyLogger.infos(C.WEBRTC, "Disconnect from peer: " + peerId);
		Tracker tracker = factory.tracker();
		OtherPeerInfosStorage otherPeerInfos = factory.getPeerListStorage().getPeerFromList(peerId);
		FileRequestStorage requestStorage = factory.getFileRequestStorage();
		Events events = factory.getEvents();
		PeerInfosStorage info = factory.peerInfosStorage();
		// All teardown runs only when the peer is in the peer list and has a connection object;
		// otherwise the call only logs.
		if (otherPeerInfos != null && otherPeerInfos.getConnection() != null) {
			// Requests are collected for both roles. Each one is reported as stopped and then
			// removed. The nine-argument emit passes it to loaders as progress with zero byte
			// counts. The server side records bytes sent and the client side records bytes
			// received.
			ArrayList<WebRTCDraribexRequest> listServer = requestStorage.getCurrentRequestsForPeer("server", peerId);
			ArrayList<WebRTCDraribexRequest> listClient = requestStorage.getCurrentRequestsForPeer("client", peerId);
			if (listServer != null) {
				if (listServer.size() > 0) {
					for (WebRTCDraribexRequest request : listServer) {
						events.getEventsP2PLoader().emit("fileRequestStatus", "stopped",
								"cancelled", "server", peerId, request.getRequestID(), request.getStartDate(), new Date(),
								request.getBytesSent());
						requestStorage.removeRequest("server", peerId, request.getRequestID());
					}
				}
			}
			if (listClient != null) {
				if (listClient.size() > 0) {
					for (WebRTCDraribexRequest request : listClient) {
						events.getEventsP2PLoader().emit("fileRequestStatus", "stopped",
								"cancelled", "client", peerId, request.getRequestID(), request.getStartDate(), new Date(),
								request.getBytesReceived());
						requestStorage.removeRequest("client", peerId, request.getRequestID());
					}
				}
			}

			// The native connection is disposed and its reference cleared before closeConnection,
			// so nothing later reaches a disposed object through this holder.
			if (otherPeerInfos.getConnection().getLocalConnection() != null) {
				otherPeerInfos.getConnection().getLocalConnection().dispose();
				otherPeerInfos.getConnection().setLocalConnection(null);

			}
			otherPeerInfos.closeConnection();
			factory.getPeerSelectionService().removePeerFromRequest(peerId);
			factory.getAbonnementService().removeAllAbonnements(peerId);
			// This message has the same shape that transferRecieved turns into a disconnect when
			// it arrives from the tracker, so the remote side can tear down its end as well.
			JSONObject dataJSON = new JSONObject();
			try {
				dataJSON.put("remotePeerID", peerId);
				dataJSON.put("status", "disconnected");
				tracker.transfer(dataJSON);
			} catch (JSONException e) {
				MyLogger.error(C.WEBRTC, "Error while sending disconnect message : " + e.getMessage());
				e.printStackTrace();
			}
			ArrayList<HashMap<String, String>> connectedPeers = new ArrayList<>();
			HashMap<String, String> peer = new HashMap<>();
			peer.put("modification", "delete");
			peer.put("uuid", peerId);
			connectedPeers.add(peer);
			// The listener emit for "peerConnectedRefreshed" loops over loaders but notifies none
			// of them.
			factory.getEvents().getEventsP2PLoader().emit("peerConnectedRefreshed", connectedPeers);

			// The regroup runs only when no peers remain and this peer was not first in its group.
			// Old blacklist entries are erased, the current group is blacklisted, and the tracker
			// is asked for a group using the current video bitrate, quality, upload, download and
			// segment figures.
			if (factory.getPeerListStorage().getPeerList().size() == 0 && !isFirstInGroup()) {
				try {
					BlackListStorage bList = factory.getBlackListStorage();
					int videoQuality = (int) factory.factoryDraribex().getCustomDecision().getData("videoQuality");
					int videoBitrate = (int) factory.factoryDraribex().getCustomDecision().getData("videoBitrate");
					bList.eraseOld();
					bList.putBlackList(info.getGroup());
					factory.tracker().groupRequest(videoBitrate, videoQuality, info.getUpload(), info.getDownload(),
							info.getSegmentNumber(), bList.getBlackList());
				} catch (Exception e) {
					MyLogger.error(C.WEBRTC,
							"Error while disconnecting to other peer " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get the ICE Servers shares between all the peers
	 *
	 * @return the iceServers
	 */
	public ArrayList<IceServer> getIceServers() {
		return iceServers;
	}

	/**
	 * Get if that peer is the first in this tracking group
	 *
	 * @return the firstInGroup boolean
	 */
	public boolean isFirstInGroup() {
		return firstInGroup;
	}

	/**
	 * Release every peers connections
	 */
	public void release() {
		// Each peer goes through the full disconnect, including the tracker message and the loader
		// notification.
		for (String peerId : factory.getPeerListStorage().getPeerList().keySet()) {
			disconnect(peerId);
		}
	}

	/**
	 * @param firstInGroup the firstInGroup to set
	 */
	public void setFirstInGroup(boolean firstInGroup) {
		this.firstInGroup = firstInGroup;
	}

	/**
	 * Update the iceServers from the iceServers parts of JSON data received from
	 * the Tracker
	 *
	 * @param dataJSON
	 */
	public void updateIceServers(JSONObject dataJSON) {
		// The new list is built apart from the live one and assigned only after every entry
		// parses. A JSONException therefore leaves the previous servers in place.
		ArrayList<IceServer> iceServersNew = new ArrayList<>();
		try {
			JSONArray data = dataJSON.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject iceServer = data.getJSONObject(i);
				JSONArray urls = iceServer.getJSONArray("urls");
				// Credentials are applied only when both username and password exist. For example,
				// an entry with two urls and both keys yields two servers sharing those
				// credentials, while an entry with only a username yields servers with none.
				if (iceServer.has("username") && iceServer.has("password")) {
					String username = iceServer.getString("username");
					String password = iceServer.getString("password");
					for (int j = 0; j < urls.length(); j++) {
						String url = urls.getString(j);
						IceServer server = IceServer.builder(url).setUsername(username).setPassword(password)
								.createIceServer();
						iceServersNew.add(server);
					}
				} else {
					for (int j = 0; j < urls.length(); j++) {
						String url = urls.getString(j);
						IceServer server = IceServer.builder(url).createIceServer();
						iceServersNew.add(server);
					}
				}
			}
			iceServers = iceServersNew;
		} catch (JSONException e) {
			MyLogger.error(C.WEBRTC, "Error parsing iceServers from tracker : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Parse the JSON received from the tracker as a transfer. Treat the data
	 * according in order to establish WebRTC connection.
	 *
	 * @param remoteData
	 */
	public void transferRecieved(JSONObject remoteData) {
		// If askingPeerID is missing, the id stays empty and the peer lookup below still runs with
		// it.
		String remotePeerId = "";
		String type = "";
		try {
			remotePeerId = remoteData.getString("askingPeerID");
			MyLogger.debug(C.WEBRTC, "Transfer message received from  " + remotePeerId);
			MyLogger.trace(C.WEBRTC, remoteData.toString());
		} catch (JSONException e) {
			MyLogger.error(C.WEBRTC, "Error while parsing asking peerID in transfer : " + e.getMessage());
			e.printStackTrace();
		}
		OtherPeerInfosStorage otherPeerInfos = factory.getPeerListStorage().getPeerFromList(remotePeerId);
		// In this known-peer branch, description, candidate and status are checked independently,
		// so one message can carry several of them.
		if (otherPeerInfos != null && otherPeerInfos.getConnection() != null) {
			if (otherPeerInfos.getConnection() != null) {

				if (remoteData.has("description")) {
					MyLogger.trace(C.WEBRTC, "Treating description received from other peer");
					JSONObject description = new JSONObject();
					try {
						description = remoteData.getJSONObject("description");
						// If parsing fails, type stays empty and no description is applied. An
						// offer from an already known peer is also ignored here.
						type = description.getString("type");
					} catch (JSONException e) {
						MyLogger.error(C.WEBRTC,
								"Error while parsing received description : " + e.getMessage());
						e.printStackTrace();
					}

					// Only an answer to this side's own local connection is applied, as the remote
					// description.
					if (otherPeerInfos.getConnection().getLocalConnection() != null && type.equals("answer")) {
						try {
							String sdp = description.getString("sdp");
							SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER,
									sdp);
							// The create callbacks are empty because nothing is created here; only
							// the outcome of setting the answer is logged.
							SdpObserver sdpObserver = new SdpObserver() {

								@Override
								public void onCreateFailure(String error) {
								}

								@Override
								public void onCreateSuccess(SessionDescription createdDescription) {
								}

								@Override
								public void onSetFailure(String error) {
									MyLogger.error(C.WEBRTC, "Failed to set Answer description error:" + error);

								}

								@Override
								public void onSetSuccess() {
									MyLogger.trace(C.WEBRTC, "Set Answer description was successful");
								}

							};
							otherPeerInfos.getConnection().getLocalConnection().setRemoteDescription(sdpObserver,
									sessionDescription);
						} catch (JSONException e) {
							MyLogger.error(C.WEBRTC,
									"Error during Sdp creation from answer received : " + e.getMessage());
							e.printStackTrace();
						}

					}
				}
				if (remoteData.has("candidate")) {
					MyLogger.trace(C.WEBRTC, "Treating candidate data received from transfer");
					try {
						JSONObject candidates = remoteData.getJSONObject("candidate");
						otherPeerInfos.getConnection().addRemoteIceCandidate(candidates);
					} catch (JSONException e) {
						MyLogger.error(C.WEBRTC, "Error while adding ICE candidate");
						e.printStackTrace();
					}
				}
				if (remoteData.has("status")) {
					MyLogger.trace(C.WEBRTC, "Treating status data from transfer");
					try {
						if (remoteData.getString("status").equals("disconnected")) {
							// The peer id is read again from the message. It matches remotePeerId
							// whenever that first parse succeeded.
							disconnect(remoteData.getString("askingPeerID"));
						}
					} catch (JSONException e) {
						MyLogger.error(C.WEBRTC, "Error while treating status data");
						e.printStackTrace();
					}
				}
			}
		} else {
			// Candidates or status messages for a peer with no connection are dropped. Only a
			// description can start a new connection.
			if (remoteData.has("description")) {
				try {
					JSONObject description = remoteData.getJSONObject("description");
					// An answer for an unknown peer has no local offer to match, so it is
					// discarded.
					if (description.getString("type").equals("answer")) {
						return;
					}
				} catch (JSONException e) {
					MyLogger.error(C.WEBRTC, "Error while checking for answer : " + e.getMessage());
					e.printStackTrace();
				}
				// Any other description type starts a new connection in which this side is not the
				// initiator, the false argument to createConnection.
				DraribexPeerConnection peerConnection = new DraribexPeerConnection(factory, factory.factoryDraribex().getContext(),
						remotePeerId);
				try {
					// joinDate is read as epoch milliseconds. If any field here is missing, the
					// error is logged and createConnection is not called, although the
					// DraribexPeerConnection object was already built.
					Date joinDate = new Date(remoteData.getLong("joinDate"));
					MyLogger.trace(C.WEBRTC, "Join date parse in transfer received : " + joinDate);
					peerConnection.createConnection(false, remotePeerId, joinDate, remoteData.getInt("sameIP"),
							remoteData.getInt("sameCountry"), remoteData.getInt("sameRegion"),
							remoteData.getInt("sameCity"), remoteData.getJSONObject("description").getString("sdp"));
				} catch (JSONException e) {
					MyLogger.error(C.WEBRTC, "Error parsing JSON in transfer received : " + e.getMessage());
					e.printStackTrace();
				}

			}
		}
	}
}
