/*
 * Service locator for the peer-to-peer layer of one core. Each getter checks its field and builds
 * the service on the first call, passing this factory so the new service can reach the others. All
 * getters lock the same factory monitor: a service's constructor may call other getters on the
 * same thread, because the lock is reentrant, while other threads wait until it returns. The
 * fields are public, so code that reads them directly skips both the lazy creation and the lock,
 * and can find null.
 */
package com.draribex.plugin.utils;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.connection.PeersConnectionManager;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.message.SendVideoData;
import com.draribex.plugin.p2pcom.services.AbonnementService;
import com.draribex.plugin.p2pcom.services.PeerListService;
import com.draribex.plugin.p2pcom.services.PeerSelectionService;
import com.draribex.plugin.p2pcom.services.ScoreService;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;

/**
 * Gives the p2pcom services of one core: one instance of each, made on first use (their
 * constructors call back into this factory, so lazy creation keeps the order right). Getters are
 * synchronized as they are called from many threads.
 */
public class P2PFactory {

    /**
     * The only link to the core's services; factoryDraribex and myLogger both go through it.
     */
    public final CoreFactory coreFactory;

    public Tracker tracker;
    public PeerInfosStorage peerInfosStorage;
    public PeerListStorage peerListStorage;
    public Events events;
    public PeersConnectionManager peersConnectionManager;
    public SendVideoData sendVideoData;
    public Message messageService;
    public AbonnementService abonnementService;
    public FileRequestStorage fileRequestStorage;
    public ScoreService scoreService;
    public PeerListService peerListService;
    public BlackListStorage blackListStorage;
    public MediaStorage videoStorage;
    public PeerSelectionService peerSelectionService;

    public P2PFactory(CoreFactory coreFactory) {
        this.coreFactory = coreFactory;
    }

    public CoreFactory factoryDraribex() {
        return coreFactory;
    }

    public MyLogger myLogger() {
        return coreFactory.getMyLogger();
    }

    /**
     * Built with the core's settings as they are now: the tracker keeps their videoID, key and URL.
     */
    public synchronized Tracker tracker() {
        // The field is assigned only after the constructor returns. A chain of constructors that
        // comes back to this same getter therefore finds it still null and builds again, recursing
        // without end; the same holds for every getter here.
        if (tracker == null) {
            tracker = new Tracker(this, coreFactory.getGeneralSettings());
        }
        return tracker;
    }

    public synchronized PeerInfosStorage peerInfosStorage() {
        if (peerInfosStorage == null) {
            // The only service here built without the factory, so it has no way to reach the other
            // services.
            peerInfosStorage = new PeerInfosStorage();
        }
        return peerInfosStorage;
    }

    public synchronized PeerListStorage getPeerListStorage() {
        // PeerListStorage keeps the factory so that getListKeys can ask the message service which
        // data channels are open.
        if (peerListStorage == null) {
            peerListStorage = new PeerListStorage(this);
        }
        return peerListStorage;
    }

    public synchronized Events getEvents() {
        if (events == null) {
            events = new Events(this);
        }
        return events;
    }

    public synchronized PeersConnectionManager getPeersConnectionManager() {
        if (peersConnectionManager == null) {
            peersConnectionManager = new PeersConnectionManager(this);
        }
        return peersConnectionManager;
    }

    public synchronized SendVideoData getSendVideoData() {
        if (sendVideoData == null) {
            sendVideoData = new SendVideoData(this);
        }
        return sendVideoData;
    }

    /**
     * Used by PeerListStorage.getListKeys and PeerListService.getListByConnectedPeers for the
     * open-channel test, so the first such call builds the Message service.
     */
    public synchronized Message getMessageService() {
        if (messageService == null) {
            messageService = new Message(this);
        }
        return messageService;
    }

    public synchronized AbonnementService getAbonnementService() {
        if (abonnementService == null) {
            abonnementService = new AbonnementService(this);
        }
        return abonnementService;
    }

    public synchronized FileRequestStorage getFileRequestStorage() {
        if (fileRequestStorage == null) {
            fileRequestStorage = new FileRequestStorage(this);
        }
        return fileRequestStorage;
    }

    public synchronized ScoreService getScoreService() {
        if (scoreService == null) {
            scoreService = new ScoreService(this);
        }
        return scoreService;
    }

    /**
     * PeerListService stores only the factory and looks up the message service and peer list
     * storage on each call rather than keeping them.
     */
    public synchronized PeerListService getPeerListService() {
        if (peerListService == null) {
            peerListService = new PeerListService(this);
        }
        return peerListService;
    }

    public synchronized BlackListStorage getBlackListStorage() {
        if (blackListStorage == null) {
            blackListStorage = new BlackListStorage(this);
        }
        return blackListStorage;
    }

    public synchronized MediaStorage getVideoStorage() {
        if (videoStorage == null) {
            videoStorage = new MediaStorage(this);
        }
        return videoStorage;
    }

    /**
     * Like the other services, it is built once; no method here resets the field, so the same
     * instance serves for as long as this factory is used.
     */
    public synchronized PeerSelectionService getPeerSelectionService() {
        if (peerSelectionService == null) {
            peerSelectionService = new PeerSelectionService(this);
        }
        return peerSelectionService;
    }
}
