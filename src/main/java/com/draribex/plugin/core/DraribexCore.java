package com.draribex.plugin.core;

import android.content.Context;
import android.net.Uri;

import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

/**
 * The engine as a player adapter sees it: load() fetches a manifest or segment (from the CDN or
 * from peers), the switches turn the plugin, its P2P part and uploading on and off, and the
 * getters give the figures of what was loaded and sent. Energy figures count the bytes that went
 * between peers as bytes the CDN path did not carry (conversion factors in AnalyticsService).
 */
public class DraribexCore {

    public final CoreFactory factory;

    public DraribexCore(Context context, DraribexConfig config) {
        this.factory = new CoreFactory(context, config);
    }

    /**
     * Returns the content of the URL, never null: when the download gave nothing (retries
     * exhausted) the result is "abort" with null data.
     *
     * @throws InvalidHTTPResponseException when the origin answered with an HTTP error
     */
    public RequestResult load(Uri uri) throws InvalidHTTPResponseException {
        // -1, -1: no byte range (DownloadController hands these two values to InputRequest as
        // position and length).
        RequestResult result = factory.getDownloadController().load(uri, null, -1L, -1L);
        return result != null ? result : new RequestResult(null, "abort");
    }

    /**
     * Off: every request goes to the origin server and the tracker connection is closed.
     */
    public void activateDraribex(boolean activated) {
        factory.getGeneralSettings().setActivated(activated);
        if (!activated) {
            Tracker tracker = factory.getP2P().factory.tracker();
            if (!tracker.isClosed()) {
                tracker.close();
            }
        }
        MyLogger.infos(C.DOWNLOADER, "Plugin activated : " + activated);
    }

    /**
     * Off: segments are no longer asked from peers, and no group is asked for.
     */
    public void activateP2P(boolean activated) {
        factory.getGeneralSettings().setP2pActivated(activated);
        MyLogger.infos(C.DOWNLOADER, "P2P activated : " + activated);
    }

    /**
     * The share of the download bandwidth offered for uploading, as a fraction (0.5 is half);
     * 0 stops sending.
     */
    public void setMaxUploadPercent(double maxUploadPercent) {
        factory.getGeneralSettings().setMaxUploadPercent(maxUploadPercent);
    }

    /**
     * Bytes loaded from the CDN (manifests and segments).
     */
    public long getDataCDN() {
        return factory.getAnalyticsService().getTotalBytesServer();
    }

    /**
     * Bytes of segments loaded from peers.
     */
    public long getDataPeer() {
        return factory.getAnalyticsService().getTotalBytesPeer();
    }

    /**
     * Bytes sent to peers.
     */
    public long getDataSent() {
        return factory.getAnalyticsService().getTotalBytesSent();
    }

    /**
     * Peers with an open data channel.
     */
    public int getPeerConnected() {
        return factory.getP2P().factory.getPeerListService().getNbrConnectedPeers();
    }

    /**
     * Share of the loaded bytes that came from peers, in percent (0 before anything is loaded).
     */
    public double getP2PPercent() {
        long peer = getDataPeer();
        long total = peer + getDataCDN();
        return total == 0 ? 0d : peer * 100d / total;
    }

    /**
     * Share, in percent, of this viewer's traffic that went between peers (received from or sent
     * to them) rather than through the CDN.
     */
    public double getGreenScore() {
        long p2p = getDataPeer() + getDataSent();
        long total = p2p + getDataCDN();
        return total == 0 ? 0d : p2p * 100d / total;
    }

    /**
     * Energy saved by the bytes received from and sent to peers, in Wh.
     */
    public double getEnergySavedInWh() {
        return getEnergySavedReceivedInWh() + getEnergySavedSentInWh();
    }

    public double getEnergySavedReceivedInWh() {
        return AnalyticsService.energyWh(getDataPeer());
    }

    public double getEnergySavedSentInWh() {
        return AnalyticsService.energyWh(getDataSent());
    }

    /**
     * The energy saved as hours of light from an LED bulb.
     */
    public double getEnergySavedInLight() {
        return getEnergySavedInWh() / AnalyticsService.LED_BULB_W;
    }

    /**
     * CO2 not emitted to produce the energy saved, in grams.
     */
    public double getEnergySavedInCO2g() {
        return getEnergySavedInWh() / 1000d * AnalyticsService.CO2_G_PER_KWH;
    }

    /**
     * Water not consumed to produce the energy saved, in centilitres.
     */
    public double getEnergySavedInWatercL() {
        return getEnergySavedInWh() / 1000d * AnalyticsService.WATER_L_PER_KWH * 100d;
    }
}
