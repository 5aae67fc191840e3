/*
 * Builds a core's services in a fixed order and hands them out through getters. Field initializers
 * run first, so generalSettings exists before the constructor body calls applyConfig to fill it.
 * The constructor then builds the variable settings, analytics, decision manager, buffer service
 * and download controller, passing this factory to each. The peer-to-peer part is built lazily in
 * a synchronized getter, and the buffer service can be swapped through its setter.
 */
package com.draribex.plugin.utils;

import android.content.Context;

import com.draribex.plugin.adapters.base.DefaultBufferService;
import com.draribex.plugin.core.Download.DownloadController;
import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.services.VerifyDataService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.manifest.ManifestService;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;

/**
 * Holds one instance of each service of a core. The configuration is copied into the general
 * settings here, before anything can build the tracker (which reads them when created). The
 * peer-to-peer part is built on first use.
 */
public class CoreFactory {

    public final Context context;
    public final GeneralSettings generalSettings = new GeneralSettings();
    public final VariableSettings variableSettings;
    public final StorageCustomDecision customDecision = new StorageCustomDecision();
    public final MyLogger myLogger = new MyLogger();
    public final AnalyticsService analyticsService;
    public final DecisionManager decisionManager;
    /**
     * Receives generalSettings as a field initializer, before the constructor body runs, so before
     * applyConfig has filled it.
     */
    public final DraribexManifestParser draribexManifestParser = new DraribexManifestParser(generalSettings);
    public final ManifestService manifestService = new ManifestService();
    public final VerifyDataService verifyDataService = new VerifyDataService();
    public final DownloadController downloadController;
    /**
     * Volatile because setBufferService may replace it while other threads call getBufferService.
     */
    public volatile DefaultBufferService bufferService;
    private DraribexP2P p2p;

    /**
     * Each service receives this factory while construction is still running. A service that calls
     * a getter from its own constructor sees only the fields already assigned; for example,
     * DecisionManager would find downloadController still null.
     */
    public CoreFactory(Context context, DraribexConfig config) {
        this.context = context;
        // Runs before any service below is built, so one that reads generalSettings when it is
        // created sees the configured values.
        applyConfig(config);
        this.variableSettings = new VariableSettings(this);
        this.analyticsService = new AnalyticsService(this);
        this.decisionManager = new DecisionManager(this);
        this.bufferService = new DefaultBufferService(this);
        this.downloadController = new DownloadController(this);
    }

    /**
     * One setting per configuration value. The tracker URL is kept at its default when the
     * configuration gives none.
     */
    private void applyConfig(DraribexConfig config) {
        GeneralSettings gs = generalSettings;
        gs.setVideoID(config.getVideoID());
        gs.setDraribexKey(config.getDraribexKey());
        gs.setAnalyticsVideoID(config.getAnalyticsVideoID());
        gs.setAnalyticsUrl(config.getAnalyticsURL());
        gs.setActivated(config.isActivated());
        gs.setP2pActivated(config.isP2pActivated());
        gs.setMaxUploadPercent(config.getMaxUploadPercent());
        // A null or empty tracker in the configuration leaves GeneralSettings' own tracker value
        // in place.
        if (config.getTracker() != null && !config.getTracker().isEmpty()) {
            gs.setTracker(config.getTracker());
        }
        gs.setCheckUrls(config.getCheckUrls());
        gs.setIgnoreTokenInUrls(config.getIgnoreTokenInUrls());
        gs.setSendingActivated(config.isSendingActivated());
        gs.setCellularActivated(config.isCellularActivated());
        gs.setLogLevel(config.getLogLevel());
        gs.setLowLatency(config.isLowLatency());
        gs.setLowLatencyMode(config.getLowLatencyMode());
        gs.setP2pOptimizedStart(config.p2pOptimizedStart);
        gs.setValidateData(config.isValidateData());
        gs.setMaxMeoryAllocation(config.getMaxMemoryAllocation());
        gs.setP2PConfigurations(config.getP2PConfigurations());
        // Collections are only overwritten when the configuration has some, so null keeps
        // GeneralSettings' own value.
        if (config.getCollections() != null) {
            gs.setCollections(config.getCollections());
        }
        gs.setWithCredentials(config.isWithCredentials());
        gs.setCmsdBitrate(config.isCmsdBitrate());
    }

    public AnalyticsService getAnalyticsService() {
        return analyticsService;
    }

    public DefaultBufferService getBufferService() {
        return bufferService;
    }

    public void setBufferService(DefaultBufferService bufferService) {
        this.bufferService = bufferService;
    }

    public Context getContext() {
        return context;
    }

    public StorageCustomDecision getCustomDecision() {
        return customDecision;
    }

    public DecisionManager getDecisionManager() {
        return decisionManager;
    }

    public DownloadController getDownloadController() {
        return downloadController;
    }

    public DraribexManifestParser getDraribexManifestParser() {
        return draribexManifestParser;
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public ManifestService getManifestService() {
        return manifestService;
    }

    public MyLogger getMyLogger() {
        return myLogger;
    }

    /**
     * Synchronized so that two threads calling at once cannot build two DraribexP2P instances. It
     * is built on the first call, so a core that never asks for it never creates it.
     */
    public synchronized DraribexP2P getP2P() {
        if (p2p == null) {
            p2p = new DraribexP2P(this);
        }
        return p2p;
    }

    public VariableSettings getVariableSettings() {
        return variableSettings;
    }

    public VerifyDataService getVerifyDataService() {
        return verifyDataService;
    }
}
