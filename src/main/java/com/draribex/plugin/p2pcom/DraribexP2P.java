package com.draribex.plugin.p2pcom;

import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.P2PFactory;

/**
 * The core's entry to the peer-to-peer side: it holds the P2PFactory of one core and reads this
 * peer's state from it.
 */
public class DraribexP2P {

    public final P2PFactory factory;

    public DraribexP2P(CoreFactory coreFactory) {
        this.factory = new P2PFactory(coreFactory);
    }

    /**
     * @return the tracker group, "" before any group request (never null)
     */
    public String getMyGroup() {
        return factory.peerInfosStorage().getGroup();
    }

    public double getMySegmentNumber() {
        return factory.peerInfosStorage().getSegmentNumber();
    }

    /**
     * @return the last measured download speed, in bits per second
     */
    public double getMyDownload() {
        return factory.peerInfosStorage().getDownload();
    }

    public String getMyPeerID() {
        return factory.peerInfosStorage().getUuid();
    }

    public void groupRequest(long bitrate, int targetQuality, double mySpeedUL, double mySpeedDL, double segmentNumber, String[] blacklist) {
        factory.tracker().groupRequest(bitrate, targetQuality, mySpeedUL, mySpeedDL, segmentNumber, blacklist);
    }
}
