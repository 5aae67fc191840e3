/*
 * Holds the live, changeable settings the plugin reads at run time and answers whether peer
 * sending and peer fetching are allowed. shouldSend first refreshes the cached cellular flag
 * through checkCellular and then checks the sending switches against it. setPrevents replaces the
 * list of prevent rules from a JSON array, and validatePrevents checks a request description
 * against that list, returning false as soon as one rule matches. setLogLevel also pushes the
 * level into the static MyLogger, so changes reach logging everywhere.
 */
package com.draribex.plugin.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draribex.plugin.core.models.Prevent;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralSettings {
    public String videoID = "";
    public String draribexKey = "";
    public int logLevel = 2;
    /**
     * Boxed, like checkUrls, so a setter call with null stores null, and any caller that unboxes
     * the value would then throw.
     */
    public Boolean withCredentials = false;
    public Boolean checkUrls = false;
    public String ignoreTokenInUrls = "";
    public String analyticsVideoID = "";
    public String analyticsUrl = "";

    public boolean activated = true;
    public boolean p2pActivated = true;
    public String tracker = "wss://controller-ws.tracker.example/";
    // Where the live DASH clock is fetched for http-iso and http-xsdate UTCTiming.
    public String timeServer = "https://time.akamai.com";
    public boolean sendingActivated = true;
    public boolean cellularActivated = true;

    /**
     * Built by createDefaultIndexDiff while the object is created, giving each of the four media
     * types video, audio, text and other the value 1.0.
     */
    public HashMap<String, Double> indexDiff = createDefaultIndexDiff();

    public double maxUploadPercent = 0.5;

    public double uploadLimit = 200;

    public ArrayList<Prevent> prevents = new ArrayList<>();

    public boolean p2pOptimizedStart = false;

    /**
     * Cached result of the last checkCellular call; isCellular only reads it and does not query
     * the network itself.
     */
    public boolean cellularConnected = false;

    public boolean lowLatency = false;

    public String lowLatencyMode = "default";

    /**
     * Starts true here, while DraribexConfig starts the same option as false.
     */
    public boolean cmsdBitrate = true;
    public int maxMemoryAllocation = 64;
    public String p2pConfigurations = "";

    public ArrayList<String> collections = new ArrayList<>();

    public boolean validateData = false;

    public boolean retryOnHttpErrors = true;

    /**
     * Returns a new map on each call, so instances never share one indexDiff map unless
     * setIndexDiff hands them the same object.
     */
    public final HashMap<String, Double> createDefaultIndexDiff() {
        HashMap<String, Double> indexDiff = new HashMap<>();
        indexDiff.put("video", 1d);
        indexDiff.put("audio", 1d);
        indexDiff.put("text", 1d);
        indexDiff.put("other", 1d);
        return indexDiff;
    }

    /**
     * Updates cellularConnected only for Wi-Fi (false) or mobile (true) networks. With no
     * ConnectivityManager, no active network or any other network type, the old cached value is
     * kept and returned.
     */
    public boolean checkCellular(CoreFactory coreFactory) {
        // detect whether the active network is cellular
        ConnectivityManager connManager = (ConnectivityManager) coreFactory.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
            if (networkinfo != null) {
                if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    cellularConnected = false;
                } else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    cellularConnected = true;
                }
            }
        }
        return cellularConnected;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public String getAnalyticsVideoID() {
        return analyticsVideoID;
    }

    public Boolean getCheckUrls() {
        return checkUrls;
    }

    public ArrayList<String> getCollections() {
        return collections;
    }

    /**
     * Builds a multi-line text dump of most settings, including the key, with the activated flag
     * printed twice under two labels.
     */
    public String getGeneralSettingsString() {
        String config = "";
        config += "-------------------------------\n";
        config += "--------ACME CONFIG--------\n";
        config += "-------------------------------\n";
        config += "Activated : " + activated + "\n";
        config += "Analytics URL : " + analyticsUrl + "\n";
        config += "Analytics Video ID : " + analyticsVideoID + "\n";
        config += "Cellular activated : " + cellularActivated + "\n";
        config += "Check Urls : " + checkUrls + "\n";
        config += "CMSD Bitrate : " + cmsdBitrate + "\n";
        config += "Ignore Token in URLs : " + ignoreTokenInUrls + "\n";
        config += "Log Level : " + logLevel + "\n";
        config += "Low Latency: " + lowLatency + "\n";
        config += "Low Latency Mode : " + lowLatencyMode + "\n";
        config += "Max Upload Percent : " + maxUploadPercent + "\n";
        config += "P2P activated : " + p2pActivated + "\n";
        config += "Sending activated : " + sendingActivated + "\n";
        config += "Acme Activated : " + activated + "\n";
        config += "ACME Key: " + draribexKey + "\n";
        config += "Tracker: " + tracker + "\n";
        config += "Video ID: " + videoID + "\n";
        config += "With Credentials: " + withCredentials + "\n";
        return config;
    }

    public String getIgnoreTokenInUrls() {
        return ignoreTokenInUrls;
    }

    public HashMap<String, Double> getIndexDiff() {
        return indexDiff;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getLowLatencyMode() {
        return lowLatencyMode;
    }

    /**
     * Reads maxMemoryAllocation; the method name keeps its spelling, and setMaxMeoryAllocation is
     * its matching setter.
     */
    public int getMaxMeoryAllocation() {
        return maxMemoryAllocation;
    }

    public double getMaxUploadPercent() {
        return maxUploadPercent;
    }

    public String getP2PConfigurations() {
        return p2pConfigurations;
    }

    public String getDraribexKey() {
        return draribexKey;
    }

    public String getTracker() {
        return tracker;
    }

    public String getVideoID() {
        return videoID;
    }

    public Boolean getWithCredentials() {
        return withCredentials;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * May be stale: it reflects the network only as of the last checkCellular or shouldSend call.
     */
    public boolean isCellular() {
        return this.cellularConnected;
    }

    public boolean isCellularActivated() {
        return cellularActivated;
    }

    public boolean isCmsdBitrate() {
        return cmsdBitrate;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public boolean isP2pActivated() {
        return p2pActivated;
    }

    public boolean isP2pOptimizedStart() {
        return p2pOptimizedStart;
    }

    public boolean isRetryOnHTTPErrors() {
        return retryOnHttpErrors;
    }

    public boolean isSendingActivated() {
        return sendingActivated;
    }

    public boolean isValidateData() {
        return validateData;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setAnalyticsUrl(String analyticsUrl) { this.analyticsUrl = analyticsUrl; }

    public void setAnalyticsVideoID(String analyticsVideoID) { this.analyticsVideoID = analyticsVideoID; }

    public void setCellularActivated(boolean cellularActivated) {
        this.cellularActivated = cellularActivated;
    }

    public void setCheckUrls(Boolean checkUrls) {
        this.checkUrls = checkUrls;
    }

    public void setCmsdBitrate(boolean cmsdActive) {
        this.cmsdBitrate = cmsdActive;
    }

    public void setCollections(ArrayList<String> collections) {
        this.collections = collections;
    }

    public void setIgnoreTokenInUrls(String ignoreTokenInUrls) {
        this.ignoreTokenInUrls = ignoreTokenInUrls;
    }

    public void setIndexDiff(HashMap<String, Double> indexDiff) {
        this.indexDiff = indexDiff;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        // Sets the static logger level too, so the last GeneralSettings instance to call this
        // decides the level for all logging.
        MyLogger.logLevel = logLevel;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    public void setLowLatencyMode(String lowLatencyMode) {
        this.lowLatencyMode = lowLatencyMode;
    }

    public void setMaxMeoryAllocation(int maxMemoryAllocation) {
        this.maxMemoryAllocation = maxMemoryAllocation;
    }

    public void setMaxUploadPercent(double maxUploadPercent) {
        this.maxUploadPercent = maxUploadPercent;
    }

    public void setP2PConfigurations(String p2PConfigurations) {
        this.p2pConfigurations = p2PConfigurations;
    }

    public void setP2pActivated(boolean p2pActivated) {
        this.p2pActivated = p2pActivated;
    }

    public void setP2pOptimizedStart(boolean p2pOptimizedStart) {
        this.p2pOptimizedStart = p2pOptimizedStart;
    }

    /**
     * Rebuilds the rule list from the given array. Entries lacking any of start, end, type,
     * urlTemplate or isExclude are skipped, and so are entries whose Prevent reports isValid() as
     * false.
     */
    public void setPrevents(JSONArray preventsJson) {
        // Clearing first makes each call a full replacement, so passing an empty array removes all
        // rules.
        prevents.clear();
        for (int i = 0; i < preventsJson.length(); i++) {
            JSONObject preventJson = preventsJson.optJSONObject(i);
            // has() checks that the key is present, so isExclude must exist even though optBoolean
            // below falls back to true when its value is not a boolean.
            if (preventJson.has("start") && preventJson.has("end") && preventJson.has("type") && preventJson.has("urlTemplate") && preventJson.has("isExclude")) {
                Prevent prevent = new Prevent(
                        preventJson.optString("start"),
                        preventJson.optString("end"),
                        preventJson.optString("type"),
                        preventJson.optBoolean("isExclude", true),
                        preventJson.optString("urlTemplate")
                );
                if (prevent.isValid()) {
                    prevents.add(prevent);
                }
            }
        }
    }

    public void setDraribexKey(String draribexKey) {
        this.draribexKey = draribexKey;
    }

    public void setRetryOnHTTPErrors(boolean retry) {
        this.retryOnHttpErrors = retry;
    }

    public void setSendingActivated(boolean sendingActivated) {
        this.sendingActivated = sendingActivated;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public void setValidateData(boolean validateData) {
        this.validateData = validateData;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public void setWithCredentials(Boolean withCredentials) {
        this.withCredentials = withCredentials;
    }

    /**
     * Order matters: the cellular flag is refreshed before the checks use it. Example: sending on,
     * maxUploadPercent 0.5, mobile network, cellularActivated false gives false; the same settings
     * on Wi-Fi give true.
     */
    public boolean shouldSend(CoreFactory coreFactory) {
        this.checkCellular(coreFactory);
        if (!this.sendingActivated) {
            return false;
        } else if (this.maxUploadPercent == 0) {
            return false;
        } else if (this.cellularConnected && !this.cellularActivated) {
            return false;
        }
        return true;
    }

    /**
     * ignoreTokenInUrls is used as a regular expression, so every match is removed from the URL; a
     * pattern that does not compile makes replaceAll throw PatternSyntaxException.
     */
    public String transformUrl(String url) {
        return url.replaceAll(ignoreTokenInUrls, "");
    }

    /**
     * Returns true when peers may be used for this request and false when any rule matches. The
     * loop stops at the first match; a rule that does not match leaves preventPeers false, so the
     * order of rules only decides which one stops the loop.
     */
    public boolean validatePrevents(JSONObject json) {
        boolean preventPeers = false;

        try {
            for (int i = 0; i < prevents.size(); i++) {
                Prevent prevent = prevents.get(i);
                // A rule applies only when its type fits a key in the request: segment and
                // timestamp rules need that number, urlTemplate rules need url, and time rules
                // need nothing from the request.
                if (prevent.getType().equals("segment") && json.has("segment")) {
                    // Inclusive range: a rule from 10 to 20 blocks segments 10, 15 and 20, but not
                    // 21.
                    if (prevent.getStartL() <= json.optLong("segment") && json.optLong("segment") <= prevent.getEndL()) {
                        preventPeers = true;
                        break;
                    } else {
                        preventPeers = false;
                    }
                } else if (prevent.getType().equals("timestamp") && json.has("timestamp")) {
                    if (prevent.getStartL() <= json.optLong("timestamp") && json.optLong("timestamp") <= prevent.getEndL()) {
                        preventPeers = true;
                        break;
                    } else {
                        preventPeers = false;
                    }
                } else if (prevent.getType().equals("urlTemplate") && json.has("url")) {
                    String urlTemplate = "^" + prevent.getUrlTemplate().replaceAll("[-/\\^$+?.()|\\[\\]{}\\\\]", "\\\\$0").replaceAll("\\*", ".*") + "$";
                    // With isExclude set, a URL that matches the template is blocked.
                    if (json.optString("url").matches(urlTemplate) && prevent.isExclude()) {
                        preventPeers = true;
                        break;
                    } else if (!json.optString("url").matches(urlTemplate) && !prevent.isExclude()) {
                        preventPeers = true;
                        break;
                    } else {
                        preventPeers = false;
                    }
                } else if (prevent.getType().equals("time")) {
                    // Get the current time, formatted in UTC
                    Date currentDate = new Date();
                    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
                    sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdfDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        // A bare HH:mm:ss start marks a daily window: the rule's times and the
                        // current UTC clock time are all placed on 1970-01-01 UTC so that only the
                        // time of day is compared.
                        if (prevent.getStart().matches("^(\\d{2}:\\d{2}:\\d{2})$")) {
                            String currentTime = sdfTime.format(currentDate);
                            Date startDateTime = sdfDateTime.parse("1970-01-01T" + prevent.getStart() + "Z");
                            Date endDateTime = sdfDateTime.parse("1970-01-01T" + prevent.getEnd() + "Z");
                            Date convertedCurrentTime = sdfDateTime.parse("1970-01-01T" + currentTime + "Z");
                            // Strict comparisons: at exactly the start or end second the rule does
                            // not block. A window whose start is later than its end, such as
                            // 23:00:00 to 01:00:00, can never satisfy both tests.
                            if (startDateTime.compareTo(convertedCurrentTime) < 0 && endDateTime.compareTo(convertedCurrentTime) > 0) {
                                preventPeers = true;
                                break;
                            } else {
                                preventPeers = false;
                            }
                        } else {
                            // Otherwise start and end must be full UTC timestamps like
                            // 2000-01-01T08:00:00Z with a literal Z; the window is checked against
                            // the current instant.
                            Date startDate = sdfDateTime.parse(prevent.getStart());
                            Date endDate = sdfDateTime.parse(prevent.getEnd());
                            if (startDate.compareTo(currentDate) < 0 && endDate.compareTo(currentDate) > 0) {
                                preventPeers = true;
                                break;
                            } else {
                                preventPeers = false;
                            }
                        }
                    } catch (ParseException e) {
                        preventPeers = false;
                    }
                }
            }
        } catch (Error ignored) {
        }
        // Inverted so the result reads as "peers allowed": a matched rule gives false.
        return !preventPeers;
    }
}
