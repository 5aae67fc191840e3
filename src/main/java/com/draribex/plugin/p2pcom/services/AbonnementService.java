package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.message.Callback;
import com.draribex.plugin.p2pcom.message.CallbackMessage;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks subscriptions (abonnements): the client peer list, and the resources reserved per peer
 * with their running total.
 */
public class AbonnementService {
    /**
     * Total of resource we decided to reserve for all the clients.
     */
    public double totalReserved = 0;

    /**
     * Context to be able to have access to the different interfaces and factory
     */
    public P2PFactory factory;

    /**
     * HashMap containing the quantity of resources reserved per client to know if we have enough or not.
     */
    public HashMap<String, Integer> reservedByPeer;

    /**
     * List of the clients that are registered in our subscription.
     */
    public ArrayList<String> clientAbonnements;

    /**
     * Boolean to know if all the peer are willing to send information to another peer else than the CDN.
     */
    public boolean noPeerToSelect;

    /**
     * Logger of the class
     */
    public MyLogger logger;

    /**
     * Constructor of the abbonement service
     * @param factory Context to be able to have access to the different interfaces and factory
     */
    public AbonnementService(P2PFactory factory) {
        this.factory = factory;
        this.reservedByPeer = new HashMap<>();
        this.clientAbonnements = new ArrayList<>();
        this.noPeerToSelect = false;
        this.logger = factory.myLogger();
    }

    /**
     * Adding a client to the client list
     * @param peerID The id of the client that wants a subscription to our peer
     */
    public void addClientAbonnement(String peerID) {
        // The client list holds each peer at most once.
        if (!clientAbonnements.contains(peerID)) {
            clientAbonnements.add(peerID);
        }
    }

    /**
     * Method to request abonnement from other peers (check if they agree with us to get resources from us)
     * @param peerID Peer we want to see if it agrees or not to give us resources
     * @param aboScore The resources we are going to send you and you must accept
     */
    public void createAbonnement(String peerID, double aboScore) {
        Message messageService = this.factory.getMessageService();
        HashMap<String, Object> dataSent = new HashMap<>();
        dataSent.put("type", "aboRequest");
        dataSent.put("resource", aboScore);
        Callback callback;
        AbonnementService self = this;
        CallbackMessage lastMessage = new CallbackMessage(peerID, "", "aboRequest");
        // The peer is listed before any reply arrives. A reply with success false removes it
        // again.
        addClientAbonnement(peerID);

        callback = (requestID, answeringPeerID, body) -> {
            try {
                if (!body.getBoolean("success")) {
                    self.removeClientAbonnement(answeringPeerID);
                }
            } catch (JSONException e) {
                // A reply without a boolean "success" only logs, and the peer stays listed.
                self.factory.myLogger().error(C.SUBSCRIPTION, "Error while removing client Abo");
                e.printStackTrace();
            }
        };

        messageService.sendMessage(peerID, new JSONObject(dataSent), callback);
    }

    /**
     * Method to free the resources reserved by the peer
     * @param peer PeerID of the installed peer we think that we will not receive the reserved resources
     */
    public void freeRessources(String peer) {
        double requestCons;
        // Only peers with a reservation reduce totalReserved, by exactly the amount stored for
        // them.
        if (reservedByPeer.containsKey(peer)) {
            requestCons = Objects.requireNonNull(reservedByPeer.get(peer));
            reservedByPeer.remove(peer);
            this.totalReserved -= requestCons;
        }
    }

    /**
     * Method that check with our actual resources and taken resources how much we can still give to abonnements
     * @return Amount of resources still available
     */
    public double getAvailableResources() {
        PeerInfosStorage infosStorage = this.factory.peerInfosStorage();
        // Not clamped. This is negative when reservations exceed the sendable segments.
        return infosStorage.getSendableSegments() - this.totalReserved;
    }

    /**
     * Getter of the list of clients registered in the other peer for abonnements
     * @return List of all the installed peers that registered in our system to get abonnements
     */
    public ArrayList<OtherPeerInfosStorage> getClientAbonnements() {
        ArrayList<OtherPeerInfosStorage> clientInfos = this.factory.getPeerListStorage().getPeersFromList(this.clientAbonnements);
        // The result is sorted by the natural order of OtherPeerInfosStorage.
        Collections.sort(clientInfos);
        return clientInfos;
    }

    /**
     * Getter that say if there is a peer to select (for creating abbo)
     * @return Boolean to know if we can have other in system that can make aboos
     */
    public boolean isNoPeerToSelect() {
        return noPeerToSelect;
    }

    /**
     * Method that help to free all the resources of a peer and remove the peer from the list
     * @param peer Peer that left the system
     */
    public void removeAllAbonnements(String peer) {
        // Both steps tolerate a peer that is absent, so this may run for unknown peers.
        this.removeClientAbonnement(peer);
        this.freeRessources(peer);
    }

    /**
     * Method used to remove a registered abbonement
     * @param peerID The id of the peer that removed we want to remove the abonnement.
     */
    public void removeClientAbonnement(String peerID) {
        int index = clientAbonnements.indexOf(peerID);
        if (index > -1) {
            // One removal suffices because addClientAbonnement keeps entries unique.
            clientAbonnements.remove(index);
        }  //else, the peer is not registered
    }

    /**
     * Method to reserve resources we will send to a peer that created an abonnement
     * @param peer Peer we want to reserve the resources
     * @param requestQuantity Quantity of resources we want to reserve
     */
    public void reserveRessources(String peer, int requestQuantity) {
        // A new reservation for the same peer replaces the earlier one in the total as well.
        freeRessources(peer);
        this.reservedByPeer.put(peer, requestQuantity);
        this.totalReserved += requestQuantity ;
    }

    /**
     * Method we used to break an agreement that we sent to peer but the peer doesn't want this agreement anymore
     * @param sourcePeer Peer we want to remove from abonnement
     */
    public void revokeAbonnement(String sourcePeer) {
        // Only peers we reserved for or list as clients are sent a cancel.
        if (reservedByPeer.containsKey(sourcePeer) || this.clientAbonnements.contains(sourcePeer)) {
            // Send message to revoke
            Message messageService = this.factory.getMessageService();
            HashMap<String, Object> dataSent = new HashMap<>();
            AbonnementService self = this;

            dataSent.put("type", "cancelAbo");

            Callback callback;

            callback = (requestID, answeringPeerID, body) -> {
                self.removeAllAbonnements(answeringPeerID);
            };
            // Local cleanup runs without waiting for the reply. The callback repeats it and then
            // finds nothing left to remove.
            messageService.sendMessage(sourcePeer, new JSONObject(dataSent), callback);

            this.removeAllAbonnements(sourcePeer);
        }

    }

    /**
     * Method used to know which peer we want to have an abonnement with. When no peer can be selected,
     * all the peers are notified once.
     * @return List of the selected peers
     */
    public ArrayList<OtherPeerInfosStorage> selectAbo() {
        PeerListService peerListService = this.factory.getPeerListService();
        Message messageService = this.factory.getMessageService();
        ArrayList<OtherPeerInfosStorage> abos = peerListService.getListByScore();

        boolean allEquals = true;
        PeerInfosStorage infoStorage = this.factory.peerInfosStorage();
        ArrayList<OtherPeerInfosStorage> returnAbo = new ArrayList<>();

        // With no candidates, noPeerToSelect is reset and an empty list is returned.
        if (abos.size() == 0) {
            allEquals = false;
        }

        // Any score other than 0 ends the loop with allEquals false. It stays true only if the
        // list is non-empty and every position score is 0.
        for (OtherPeerInfosStorage peer : abos) {
            int relScore = peer.getPeerPosScore();
            if (relScore == OtherPeerInfosStorage.NO_POS_SCORE) {
                allEquals = false;
                break;
            }
            else if (relScore == 0) {}
            else if ((relScore == 1) && (peer.getPeerRessourceScore() > (infoStorage.getSendableSegments() - this.totalReserved))) {
                allEquals = false;
                break;
            } else if ((relScore == 1) && (peer.getPeerRessourceScore() == (infoStorage.getSendableSegments() - this.totalReserved)) && ((peer.getUuid().compareTo(infoStorage.getUuid())) > 1)) {
                allEquals = false;
                break;
            } else {
                allEquals = false;
                break;
            }
        }

        // noPeerToSelect makes notifyFirst go out once. Any later round with allEquals false
        // clears it so it can be sent again.
        if (allEquals && !this.noPeerToSelect) {
            this.noPeerToSelect = true ;
            HashMap<String, Object> msgContent = new HashMap<>();
            msgContent.put("type", "notifyFirst");
            JSONObject body = new JSONObject(msgContent);
            // No callback is given, so replies to notifyFirst are not handled here.
            messageService.sendAll(body, null);
        } else if(!allEquals) {
            this.noPeerToSelect = false;

            // Only the first peer with positive scores is selected
            for (OtherPeerInfosStorage infos : abos) {
                if (infos.getPeerScore() > 0 && infos.getPeerPosScore() > 0) {
                    returnAbo.add(infos);
                    break;
                }
            }
        }

        return returnAbo;
    }


}
