package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.connection.DraribexPeerConnection;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote peers this peer knows, by uuid. The map is concurrent: the tracker and the
 * connection manager walk it while peers are disconnected and removed.
 */
public class PeerListStorage {
    public final P2PFactory factory;
    public final ConcurrentHashMap<String, OtherPeerInfosStorage> peerList = new ConcurrentHashMap<>();

    public PeerListStorage(P2PFactory factory) {
        this.factory = factory;
    }

    /**
     * Adds the peer, or updates its join date and locality flags, keeping its connection and
     * scores.
     */
    public void addOrUpdateInList(String uuid, Date joinDate, int sameIP, int sameCountry, int sameRegion, int sameCity) {
        OtherPeerInfosStorage peer = peerList.get(uuid);
        if (peer == null) {
            peerList.put(uuid, new OtherPeerInfosStorage(uuid, joinDate, sameIP, sameCountry, sameRegion, sameCity));
        } else {
            peer.joinDate = joinDate;
            peer.ip = sameIP;
            peer.country = sameCountry;
            peer.region = sameRegion;
            peer.city = sameCity;
        }
    }

    /**
     * @return the peer, or null when it is unknown
     */
    public OtherPeerInfosStorage getPeerFromList(String uuid) {
        return uuid == null ? null : peerList.get(uuid);
    }

    public Map<String, OtherPeerInfosStorage> getPeerList() {
        return peerList;
    }

    /**
     * A new list of the known peers among uuids, in that order; unknown ones are skipped.
     */
    public ArrayList<OtherPeerInfosStorage> getPeersFromList(ArrayList<String> uuids) {
        ArrayList<OtherPeerInfosStorage> peers = new ArrayList<>();
        for (String uuid : uuids) {
            OtherPeerInfosStorage peer = peerList.get(uuid);
            if (peer != null) {
                peers.add(peer);
            }
        }
        return peers;
    }

    public void removePeerFromList(String uuid) {
        peerList.remove(uuid);
    }

    public ArrayList<OtherPeerInfosStorage> getListPeerInfos() {
        return new ArrayList<>(peerList.values());
    }

    /**
     * The uuids of the peers whose data channel is open: the peers a message can reach now.
     */
    public ArrayList<String> getListKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for (OtherPeerInfosStorage peer : peerList.values()) {
            if (factory.getMessageService().isWebRTCConnectionOpened(peer)) {
                keys.add(peer.getUuid());
            }
        }
        return keys;
    }

    public void updatePeerConnectionInfos(String uuid, DraribexPeerConnection connection) {
        OtherPeerInfosStorage peer = peerList.get(uuid);
        if (peer != null) {
            peer.connection = connection;
        }
    }

    /**
     * Records the score inputs a fileAvailabilityResponse gave for the peer.
     */
    public void updatePeerFromList(String uuid, int pos, int st, int ste, int buf, int r) {
        OtherPeerInfosStorage peer = peerList.get(uuid);
        if (peer != null) {
            peer.peerPosScore = pos;
            peer.peerStScore = st;
            peer.peerSteScore = ste;
            peer.peerBuffScore = buf;
            peer.peerRessourceScore = r;
            peer.hasPeerScore = true;
        }
    }
}
