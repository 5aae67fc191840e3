package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Views of the peer list: the peers this peer can talk to now (their data channel is open, as
 * Message.isWebRTCConnectionOpened tests it), and those same peers best score first.
 */
public class PeerListService {
    public final P2PFactory factory;

    public PeerListService(P2PFactory factory) {
        this.factory = factory;
    }

    public ArrayList<OtherPeerInfosStorage> getListByConnectedPeers() {
        Message message = factory.getMessageService();
        ArrayList<OtherPeerInfosStorage> connected = new ArrayList<>();
        for (OtherPeerInfosStorage peer : factory.getPeerListStorage().getListPeerInfos()) {
            if (message.isWebRTCConnectionOpened(peer)) {
                connected.add(peer);
            }
        }
        return connected;
    }

    /**
     * Connected peers sorted by OtherPeerInfosStorage's order, the highest score first.
     */
    public ArrayList<OtherPeerInfosStorage> getListByScore() {
        ArrayList<OtherPeerInfosStorage> peers = getListByConnectedPeers();
        Collections.sort(peers);
        return peers;
    }

    public int getNbrConnectedPeers() {
        return getListByConnectedPeers().size();
    }
}
