package com.draribex.plugin.core.services;

import android.content.res.Configuration;
import android.os.SystemClock;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.utils.CoreFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the figures of a core: decision counters, rebuffering time, manifest and segment
 * metrics of the current period (PlayerMetrics), whether P2P was used in the last period, and
 * the running totals of bytes loaded from the CDN, loaded from peers and sent to peers, from
 * which the energy figures are derived.
 */
public class AnalyticsService {

    /**
     * Electricity used to carry one gigabyte over the Internet's transmission network: 0.06 kWh/GB
     * (Aslan, Mayers, Koomey and France, "Electricity Intensity of Internet Data Transmission",
     * Journal of Industrial Ecology 22(4), 2018, estimate for 2015). Each byte a peer carries
     * instead of the CDN path counts as saving this much.
     */
    public static final double TRANSMISSION_WH_PER_GB = 60.0;
    public static final double BYTES_PER_GB = 1e9;
    /**
     * Power of an LED bulb giving the light of a 60 W incandescent one: about 10 W (U.S.
     * Department of Energy, energy.gov, "LED Lighting": LEDs use at least 75% less energy than
     * incandescent bulbs). energySavedInLight is in hours of such a bulb.
     */
    public static final double LED_BULB_W = 10.0;
    /**
     * Carbon intensity of electricity generation, world average: 475 gCO2/kWh (IEA, Global Energy
     * and CO2 Status Report 2019, figure for 2018).
     */
    public static final double CO2_G_PER_KWH = 475.0;
    /**
     * Water consumed to generate electricity, U.S. thermoelectric average: 0.47 gal/kWh, about
     * 1.8 L/kWh (Torcellini, Long and Judkoff, "Consumptive Water Use for U.S. Power Production",
     * NREL/TP-550-33905, 2003).
     */
    public static final double WATER_L_PER_KWH = 1.8;

    public final CoreFactory factory;
    public final PlayerMetrics metrics = new PlayerMetrics();
    /**
     * Counts of named decision events.
     */
    public final HashMap<String, Integer> helpMetrics = new HashMap<>();
    /**
     * Last value recorded under a key.
     */
    public final HashMap<String, Integer> helpMetricsNbr = new HashMap<>();

    /**
     * Set when data came from (or went to) a peer since the last reset; written on loader and
     * data-channel threads.
     */
    public volatile boolean p2pReceivedLastPeriod = false;
    public volatile boolean p2pSentLastPeriod = false;

    /**
     * Running totals, never reset.
     */
    public long totalBytesServer = 0;
    public long totalBytesPeer = 0;
    public long totalBytesSent = 0;
    public long totalRebufferingMs = 0;
    public long stallStartMs = -1;

    public AnalyticsService(CoreFactory factory) {
        this.factory = factory;
    }

    public synchronized void addHelpMetrics(String key) {
        Integer count = helpMetrics.get(key);
        helpMetrics.put(key, count == null ? 1 : count + 1);
    }

    public synchronized void addHelpMetricsNbr(String key, int value) {
        helpMetricsNbr.put(key, value);
    }

    public synchronized void addAbandonP2P(String reason) {
        metrics.P2P_requests_abort++;
        Integer count = metrics.P2P_abort_reason.get(reason);
        metrics.P2P_abort_reason.put(reason, count == null ? 1 : count + 1);
    }

    public synchronized void addBufferFactor(int bufferFactor) {
        metrics.bufferFactor = bufferFactor;
    }

    /**
     * A manifest comes from the CDN: its bytes count as CDN data.
     */
    public synchronized void manageManifestMetrics(int bytes) {
        metrics.B_manifest += bytes;
        totalBytesServer += bytes;
    }

    /**
     * Adds the bytes and seconds of each successful sub-request of a segment, by where it came
     * from: "server" (CDN) or "peer". The MB_* and sec_* figures of the period hold bytes and
     * whole seconds.
     */
    public synchronized void manageMetrics(CurrentRequestsProgress currentRequestsProgress) {
        String network = factory.getGeneralSettings().isCellular() ? "cellular" : "wifi";
        String device = deviceType();
        for (Map.Entry<Integer, DraribexRequestProgression> entry : currentRequestsProgress.getRequests().entrySet()) {
            DraribexRequestProgression progression = entry.getValue();
            DraribexRequestResult result = progression.getResult();
            if (!progression.isOver() || !progression.isSuccess() || result == null) {
                continue;
            }
            long bytes = result.loadedBytes;
            long seconds = (result.getStartDate() != null && result.getEndDate() != null)
                    ? (result.getEndDate().getTime() - result.getStartDate().getTime()) / 1000 : 0;
            String serverType = progression.getRequest().getServerType();
            String bytesKey;
            String secondsKey;
            if ("server".equals(serverType)) {
                metrics.MB_server += bytes;
                metrics.sec_server += seconds;
                totalBytesServer += bytes;
                bytesKey = "MB_server";
                secondsKey = "sec_server";
            } else if ("peer".equals(serverType)) {
                metrics.MB_peer += bytes;
                metrics.sec_peer += seconds;
                totalBytesPeer += bytes;
                bytesKey = "MB_peer";
                secondsKey = "sec_peer";
            } else {
                continue;
            }
            metrics.addToNetwork(network, bytesKey, bytes);
            metrics.addToNetwork(network, secondsKey, seconds);
            metrics.addToDevice(device, bytesKey, bytes);
            metrics.addToDevice(device, secondsKey, seconds);
            metrics.baseMetrics.addNetworkBytes(network, bytesKey, bytes);
            metrics.baseMetrics.addDeviceBytes(device, bytesKey, bytes);
        }
    }

    /**
     * Counts the bytes sent to a peer; the keys ip, city, region and country carry the same bytes
     * when the peer shares that location.
     */
    public synchronized void totalDataSent(HashMap<String, Integer> data) {
        Integer sent = data.get("bytesSent");
        if (sent != null) {
            totalBytesSent += sent;
        }
        metrics.MB_peer_ip += valueOf(data, "ip");
        metrics.MB_peer_city += valueOf(data, "city");
        metrics.MB_peer_region += valueOf(data, "region");
        metrics.MB_peer_country += valueOf(data, "country");
    }

    public boolean p2pLastPeriod() {
        return p2pReceivedLastPeriod || p2pSentLastPeriod;
    }

    public void resetP2PLastPeriod() {
        p2pReceivedLastPeriod = false;
        p2pSentLastPeriod = false;
    }

    public synchronized void manageBufferStall() {
        if (stallStartMs < 0) {
            stallStartMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void manageBufferRestart() {
        if (stallStartMs >= 0) {
            long stallMs = SystemClock.elapsedRealtime() - stallStartMs;
            totalRebufferingMs += stallMs;
            metrics.sec_rebuf += (int) (stallMs / 1000);
            stallStartMs = -1;
        }
    }

    public synchronized long getTotalBytesServer() {
        return totalBytesServer;
    }

    public synchronized long getTotalBytesPeer() {
        return totalBytesPeer;
    }

    public synchronized long getTotalBytesSent() {
        return totalBytesSent;
    }

    /**
     * Energy saved, in Wh, by the bytes that travelled between peers instead of over the CDN path.
     */
    public static double energyWh(long bytes) {
        return bytes / BYTES_PER_GB * TRANSMISSION_WH_PER_GB;
    }

    private String deviceType() {
        Configuration configuration = factory.getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    private static int valueOf(HashMap<String, Integer> data, String key) {
        Integer value = data.get(key);
        return value == null ? 0 : value;
    }
}
