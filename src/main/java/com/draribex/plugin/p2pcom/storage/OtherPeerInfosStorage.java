package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.connection.DraribexPeerConnection;

import java.util.Date;

/**
 * What this peer knows of one remote peer: its uuid and join date, whether it shares our IP,
 * city, region or country (1 = same), its WebRTC connection, and the score inputs its last
 * fileAvailabilityResponse gave (pos -999 = no data). Sorted by score, highest first.
 */
public class OtherPeerInfosStorage implements Comparable<OtherPeerInfosStorage> {
    public static final int NO_POS_SCORE = -999;

    public final String uuid;
    public Date joinDate;
    public int ip;
    public int country;
    public int region;
    public int city;

    public DraribexPeerConnection connection;

    public int peerPosScore = NO_POS_SCORE;
    public int peerStScore;
    public int peerSteScore;
    public int peerBuffScore;
    public int peerRessourceScore;
    public int peerScore;
    public boolean hasPeerScore;

    public OtherPeerInfosStorage(String uuid, Date joinDate, int ip, int country, int region, int city) {
        this.uuid = uuid;
        this.joinDate = joinDate;
        this.ip = ip;
        this.country = country;
        this.region = region;
        this.city = city;
    }

    public String getUuid() {
        return uuid;
    }

    public DraribexPeerConnection getConnection() {
        return connection;
    }

    /**
     * True once a connection has been registered for the peer, until it is closed.
     */
    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Releases the connection's resources and forgets it.
     */
    public void closeConnection() {
        if (connection != null) {
            connection.release();
            connection = null;
        }
    }

    public int getIP() {
        return ip;
    }

    public int getCity() {
        return city;
    }

    public int getRegion() {
        return region;
    }

    public int getCountry() {
        return country;
    }

    public int getPeerPosScore() {
        return peerPosScore;
    }

    public int getPeerStScore() {
        return peerStScore;
    }

    public int getPeerbuffScore() {
        return peerBuffScore;
    }

    public int getPeerRessourceScore() {
        return peerRessourceScore;
    }

    public int getPeerScore() {
        return peerScore;
    }

    public boolean hasPeerScore() {
        return hasPeerScore;
    }

    public void updatePeerScore(int score) {
        this.peerScore = score;
    }

    public void removeScore() {
        this.hasPeerScore = false;
        this.peerScore = 0;
        this.peerPosScore = NO_POS_SCORE;
    }

    @Override
    public int compareTo(OtherPeerInfosStorage other) {
        return Integer.compare(other.peerScore, this.peerScore);
    }
}
