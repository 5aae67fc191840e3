package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * classe de Stockage des informations sur les requêtes en cours d'exécution
 */
public class FileRequestStorage {

    /**
     * logger que l'ont partage
     */
    public MyLogger logger;

    /**
     * Liste des requêtes en cours
     * HashMap<Direction, HashMap<PeerID, HashMap<RequestID, WebRTCDraribexRequest>>>
     */
    public HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>> requests;

    /**
     * Constructeur de l'instance
     * @param factory Instance de la factory
     */
    public FileRequestStorage(P2PFactory factory) {
        // Both direction keys must exist because every lookup below calls requests.get(direction)
        // without a null check. Any direction other than "server" or "client" throws
        // NullPointerException.
        this.logger = factory.myLogger();
        this.requests = new HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>>();
        this.requests.put("server", new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
        this.requests.put("client", new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
    }

    /**
     *  Récuperer la liste des requêtes en cours
     * @return liste des requêtes en cours
     */
    public HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>> getAll() {
        // Returns the live map rather than a copy, so changes made by callers act on this storage.
        return requests;
    }

    /**
     * Récuperer la requête en cours avec un pair, dans une direction
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param peerID ID du pair qui participe à la requête
     * @param type type de média demandé
     * @return requête en cours, null sinon
     */
    public WebRTCDraribexRequest getCurrentRequestForPeer(String direction, String peerID, String type) {
        // If a peer has several requests of the same media type, HashMap iteration order decides
        // which one is returned.
        if(requests.get(direction).containsKey(peerID)) {
            for (Map.Entry<String, WebRTCDraribexRequest> currentRequest : requests.get(direction).get(peerID).entrySet()) {
                if(currentRequest.getValue().getMediaType().equals(type))
                    return currentRequest.getValue();
            }
        }

        return null;
    }


    /**
     * Récuperer chaque requêtes en cours avec un pair, dans une certaine direction
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param peerID ID du pair qui participe à la requête
     * @return liste des requêtes en cours
     */
    public ArrayList<WebRTCDraribexRequest> getCurrentRequestsForPeer(String direction, String peerID) {
        // Returns an empty list, never null, when the peer has no requests.
        ArrayList<WebRTCDraribexRequest> peerRequests = new ArrayList<>();
        if(requests.get(direction).containsKey(peerID)) {
            for (Map.Entry<String, WebRTCDraribexRequest> currentRequest : requests.get(direction).get(peerID).entrySet()) {
                peerRequests.add(currentRequest.getValue());
            }
        }

        return peerRequests;
    }

    /**
     * Récuperer la requête en cours
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param peerID ID du pair qui participe à la requête
     * @param requestID ID de la requête
     * @return requête en cours, null sinon
     */
    public WebRTCDraribexRequest getRequest(String direction, String peerID, String requestID) {
        if(requests.get(direction).containsKey(peerID)) {
            if(requests.get(direction).get(peerID).containsKey(requestID))
                return requests.get(direction).get(peerID).get(requestID);
        }

        return null;
    }



    /**
     * Récuperer les requêtes en cours pour un segment
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param videoID ID de la vidéo à recherché
     * @param segmentNumber numéro du segment à récuperer
     * @param mediaType type de média à récuperer
     * @return liste des requêtes en cours correspondant avec les paramètres
     */
    public ArrayList<WebRTCDraribexRequest> getRequestsForSegment(String direction, String videoID, double segmentNumber, String mediaType) {
        ArrayList<WebRTCDraribexRequest> segmentRequests = new ArrayList<>();

        // Scans every peer's requests in the given direction. Segment numbers are compared as
        // doubles with ==, so they must match exactly (3.0 matches 3.0, not 3.0000001).
        for (Map.Entry<String, HashMap<String, WebRTCDraribexRequest>> currentPeerRequest : requests.get(direction).entrySet()) {
            for (Map.Entry<String, WebRTCDraribexRequest> request : requests.get(direction).get(currentPeerRequest.getKey()).entrySet()) {
                WebRTCDraribexRequest req = request.getValue();

                if(req.getVideoID().equals(videoID) && req.getSegmentNumber() == segmentNumber && req.getMediaType().equals(mediaType))
                    segmentRequests.add(req);
            }
        }

        return segmentRequests;
    }

    /**
     * Créer une requête
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param peerID ID du pair qui participe à la requête
     * @param requestID ID de la requête
     * @param data données pour la création de l'objet WebRTCDraribexRequest
     * @return requête créé, null si les données ne se lisent pas
     */
    public WebRTCDraribexRequest initRequest(String direction, String peerID, String requestID, JSONObject data) {
        // The per-peer map is created on a peer's first request. Removing requests later leaves
        // that map in place, even when it is empty.
        if(!requests.get(direction).containsKey(peerID))
            requests.get(direction).put(peerID, new HashMap<String, WebRTCDraribexRequest>());

        // A request with an existing ID replaces the old one. If the data fails to parse, nothing
        // is stored and null is returned, whatever was already under that ID.
        try {
            requests.get(direction).get(peerID).put(requestID, new WebRTCDraribexRequest(requestID, peerID, data));
        } catch (JSONException e) {
            MyLogger.error(C.STORAGE, "Error parsing message to create WebRTCDraribexRequest");
            e.printStackTrace();
            return null;
        }

        return requests.get(direction).get(peerID).get(requestID);
    }

    /**
     * Suppression de la requêtepeerID en cours d'exécution
     * @param direction direction de l'usager par rapport à la requête (client | server)
     * @param peerID ID du pair qui participe à la requête
     * @param requestID ID de la requête
     */
    public void removeRequest(String direction, String peerID, String requestID) {
        // Removing an unknown peer or request ID does nothing.
        if (requests.get(direction).containsKey(peerID))
            requests.get(direction).get(peerID).remove(requestID);
    }

    /**
     * reset the object
     */
    public void reset() {
        // Both direction keys are re-created because every lookup depends on them being present.
        this.requests.clear();
        this.requests.put("server", new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
        this.requests.put("client", new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
    }


}
