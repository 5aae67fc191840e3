/*
 * Carries the plugin's startup options as public fields with defaults, readable through getters.
 * The preferred way to fill it is the nested Builder: callers chain its setters and call build(),
 * and the private constructor copies the builder's fields into a new instance. The deprecated
 * positional constructors set only their listed fields and leave the rest at the field defaults.
 * Some fields are never filled by the builder path (withCredentials, analyticsUrl, cmsdBitrate),
 * so a built config always keeps their defaults. The values mirror those in GeneralSettings, which
 * also keeps defaults of its own.
 */
package com.draribex.plugin.settings;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;

public class DraribexConfig {
    public String videoID = "";
    public String draribexKey = "";
    /**
     * No constructor or setter in this class writes this field, so it only changes by direct
     * assignment to the public field.
     */
    public String analyticsUrl = "";
    public String analyticsVideoID = "";
    public boolean activated = true;
    /**
     * The builder has no matching field, so built configs always keep false; only the deprecated
     * constructors set it.
     */
    public boolean withCredentials = false;
    public boolean externalLive = false;
    public boolean p2pActivated = true;
    /**
     * GeneralSettings.shouldSend treats a value of exactly 0 as "never send", so 0 here turns
     * uploading off if it is copied across.
     */
    public double maxUploadPercent = 0.5;
    public String controller = "";
    public boolean checkUrls = false;
    public String ignoreTokenInUrls = "";
    public boolean sendingActivated = true;
    public boolean cellularActivated = true;
    /**
     * GeneralSettings.setLogLevel also writes this level into the static MyLogger.logLevel, so the
     * value takes effect for the whole logger once it is applied there.
     */
    public int logLevel = 2;
    public boolean lowLatency = false;
    public String lowLatencyMode = "default";
    public boolean p2pOptimizedStart = false;
    public String p2pConfigurations = "";
    /**
     * The builder never copies this, so a built config always holds false, while GeneralSettings
     * starts with true.
     */
    public boolean cmsdBitrate = false;
    public int maxMemoryAllocation = 64;
    public boolean validateData = false;

    /**
     * Has no initializer, so it stays null after any deprecated constructor; after build() it is
     * the builder's own list object, not a copy.
     */
    public ArrayList<String> collections;

    public String getAnalyticsURL() {
        return analyticsUrl;
    }

    public String getAnalyticsVideoID() {
        return analyticsVideoID;
    }

    /**
     * Returns the same field as isCheckUrls; both accessors exist side by side.
     */
    public boolean getCheckUrls() {
        return checkUrls;
    }

    public ArrayList<String> getCollections() {
        return collections;
    }

    public String getController() {
        return controller;
    }

    public String getIgnoreTokenInUrls() {
        return ignoreTokenInUrls;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Reads the same field as isLowLatency.
     */
    public boolean getLowLatency() { return lowLatency; }

    public String getLowLatencyMode() { return lowLatencyMode; }

    public int getMaxMemoryAllocation() {
        return maxMemoryAllocation;
    }

    public double getMaxUploadPercent() {
        return this.maxUploadPercent;
    }

    public String getP2PConfigurations() {
        return p2pConfigurations;
    }

    public String getDraribexKey() {
        return this.draribexKey;
    }

    /**
     * Returns controller, the same value as getController; the builder fills that field from
     * either setController or setTracker.
     */
    public String getTracker() {
        return controller;
    }

    public String getVideoID() {
        return this.videoID;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isCellularActivated() {
        return cellularActivated;
    }

    public boolean isCheckUrls() {
        return checkUrls;
    }

    public boolean isCmsdBitrate() { return this.cmsdBitrate; }

    public boolean isExternalLive() {
        return externalLive;
    }

    public boolean isLowLatency() { return lowLatency; }

    public boolean isP2pActivated() {
        return p2pActivated;
    }

    public boolean isSendingActivated() {
        return sendingActivated;
    }

    public boolean isValidateData() {
        return validateData;
    }

    public boolean isWithCredentials() {
        return withCredentials;
    }

    /**
     * Changes the config after it was built, because the fields are not final and nothing here
     * locks them.
     */
    public void setCheckUrls(boolean yesOrNo) {
        this.checkUrls = yesOrNo;
    }

    public void setIgnoreTokenInUrls(String regExpr) {
        this.ignoreTokenInUrls = regExpr;
    }

    public void setLowLatency(boolean lowLatency) { this.lowLatency = lowLatency; }

    /**
     * Lists most options for logging, including the key itself; p2pConfigurations, collections,
     * p2pOptimizedStart, maxMemoryAllocation and validateData are not included.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("videoID", videoID)
                .add("draribexKey", draribexKey)
                .add("analyticsURL", analyticsUrl)
                .add("analyticsVideoID", this.analyticsVideoID)
                .add("activated", activated)
                .add("withCredentials", withCredentials)
                .add("externalLive", externalLive)
                .add("p2pActivated", p2pActivated)
                .add("maxUploadPercent", maxUploadPercent)
                .add("controller", controller)
                .add("checkUrls", checkUrls)
                .add("ignoreTokenInUrls", ignoreTokenInUrls)
                .add("sendingActivated", sendingActivated)
                .add("cellularActivated", cellularActivated)
                .add("logLevel", logLevel)
                .add("lowLatency", lowLatency)
                .add("lowLatencyMode", lowLatencyMode)
                .add("cmsdBitrate", cmsdBitrate)
                .toString();
    }

    /**
     * Field initializers run before this body, so any field not copied here keeps its declared
     * default.
     */
    private DraribexConfig(Builder builder) {
        this.draribexKey = builder.draribexKey;
        this.videoID = builder.videoID;
        this.analyticsVideoID = builder.analyticsVideoID;
        this.activated = builder.activated;
        this.externalLive = builder.externalLive;
        this.p2pActivated = builder.p2pActivated;
        this.maxUploadPercent = builder.maxUploadPercent;
        // The builder keeps the server address in tracker, while the config stores it under
        // controller.
        this.controller = builder.tracker;
        this.checkUrls = builder.checkUrls;
        this.ignoreTokenInUrls = builder.ignoreTokenInUrls;
        this.sendingActivated = builder.sendingActivated;
        this.cellularActivated = builder.cellularActivated;
        this.p2pConfigurations = builder.P2PConfigurations;
        // Assigns the reference, so an addCollection on the same builder after build() also shows
        // up in this config's list.
        this.collections = builder.collections;
        this.logLevel = builder.logLevel;
        this.lowLatency = builder.lowLatency;
        this.lowLatencyMode = builder.lowLatencyMode;
        this.p2pOptimizedStart = builder.p2pOptimizedStart;
        this.validateData = builder.validateData;
        this.maxMemoryAllocation = builder.maxMemoryAllocation;
    }

    /**
     * Collects options through chained setters, each returning this, and turns them into a config
     * with build(). Its defaults match the outer class's, except that it has no withCredentials,
     * analyticsUrl or cmsdBitrate, and it starts collections as an empty list rather than null.
     */
    public static class Builder {
        public String videoID = "";
        public String draribexKey = "";
        public String analyticsVideoID = "";
        public boolean activated = true;
        public boolean externalLive = false;
        public boolean p2pActivated = true;
        public double maxUploadPercent = 0.5;
        public String tracker = "";
        public boolean checkUrls = false;
        public String ignoreTokenInUrls = "";
        public boolean sendingActivated = true;
        public boolean cellularActivated = true;
        public int logLevel = 2;
        public boolean lowLatency = false;
        public String lowLatencyMode = "default";
        public boolean p2pOptimizedStart = false;
        public int maxMemoryAllocation = 64;
        public String P2PConfigurations = "";
        /**
         * Starts non-null so addCollection works without a prior setCollections call.
         */
        public ArrayList<String> collections = new ArrayList<>();
        public boolean validateData = false;

        /**
         * The key is the only required value; everything else keeps the defaults above unless a
         * setter changes it.
         */
        public Builder(String key) {
            this.draribexKey = key;
        }

        /**
         * Skips IDs already present, so adding "a", "b", "a" leaves ["a", "b"]; the contains check
         * walks the whole list each time.
         */
        public Builder addCollection(String collectionId) {
            if (!this.collections.contains(collectionId)) {
                this.collections.add(collectionId);
            }
            return this;
        }

        public DraribexConfig build() {
            return new DraribexConfig(this);
        }

        public Builder setActivated(boolean isActivated) {
            this.activated = isActivated;
            return this;
        }

        public Builder setAnalyticsVideoID(String videoId) {
            this.analyticsVideoID = videoId;
            return this;
        }

        public Builder setCellularActivated(boolean cellularActivated) {
            this.cellularActivated = cellularActivated;
            return this;
        }

        public Builder setCheckUrls(boolean checkUrls) {
            this.checkUrls = checkUrls;
            return this;
        }

        /**
         * Replaces the list reference, so later addCollection calls change the caller's list;
         * passing null makes the next addCollection throw NullPointerException.
         */
        public Builder setCollections(ArrayList<String> collections) {
            this.collections = collections;
            return this;
        }

        /**
         * Writes the same field as setTracker, so whichever of the two is called last wins.
         */
        public Builder setController(String controller) {
            this.tracker = controller;
            return this;
        }

        public Builder setExternalLive(boolean isExternalLive) {
            this.externalLive = isExternalLive;
            return this;
        }

        public Builder setIgnoreTokenInUrls(String ignoreTokenInUrls) {
            this.ignoreTokenInUrls = ignoreTokenInUrls;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLowLatency(boolean lowLatency) {
            this.lowLatency = lowLatency;
            return this;
        }

        public Builder setLowLatencyMode(String mode) {
            this.lowLatencyMode = mode;
            return this;
        }

        public Builder setMaxMemoryAllocation(int maxMemoryAllocation) {
            this.maxMemoryAllocation = maxMemoryAllocation;
            return this;
        }

        public Builder setMaxUploadPercent(double maxUploadPercent) {
            this.maxUploadPercent = maxUploadPercent;
            return this;
        }

        public Builder setP2PConfiguration(String P2PConfigurations) {
            this.P2PConfigurations = P2PConfigurations;
            return this;
        }

        public Builder setP2POptimizedStart(boolean p2pOptimizedStart) {
            this.p2pOptimizedStart = p2pOptimizedStart;
            return this;
        }

        public Builder setP2pActivated(boolean p2pActivated) {
            this.p2pActivated = p2pActivated;
            return this;
        }

        public Builder setSendingActivated(boolean sendingActivated) {
            this.sendingActivated = sendingActivated;
            return this;
        }

        public Builder setTracker(String tracker) {
            this.tracker = tracker;
            return this;
        }

        public Builder setValidateData(boolean validateData) {
            this.validateData = validateData;
            return this;
        }

        public Builder setVideoID(String videoId) {
            this.videoID = videoId;
            return this;
        }
    }

    /**
     * Sets only the video ID and key; every other option keeps its field default, and collections
     * stays null.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
    }

    /**
     * Unlike the two shorter deprecated forms, this one takes an analytics video ID in the third
     * position and a lowLatency flag at the end, but no p2pConfigurations.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String analyticsVideoID, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent, String controller, boolean lowLatency) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.controller = controller;
        this.checkUrls = false;
        this.ignoreTokenInUrls = "";
        this.lowLatency = lowLatency;
        this.analyticsVideoID = analyticsVideoID;
    }

    /**
     * Same order as the ten-argument form up to controller, but the third String is
     * p2pConfigurations, and there is no lowLatency argument, so lowLatency stays false.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String p2pConfigurations, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent, String controller) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.controller = controller;
        this.checkUrls = false;
        this.ignoreTokenInUrls = "";
        this.p2pConfigurations = p2pConfigurations;
    }

    /**
     * Has no controller argument, so controller keeps its default.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String p2pConfigurations, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.checkUrls = false;
        this.ignoreTokenInUrls = "";
        this.p2pConfigurations = p2pConfigurations;
    }
}
