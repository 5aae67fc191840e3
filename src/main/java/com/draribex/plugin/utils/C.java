/*
 * Log tag names grouped by part of the engine (download, decision, WebRTC, messages, tracker,
 * storage and others); each value equals its constant's name, so a log line's tag shows which part
 * wrote it. The private constructor keeps the class from being instantiated.
 */
package com.draribex.plugin.utils;

/**
 * Log tags, passed as the first argument of the MyLogger methods.
 */
public final class C {
    public static final String DOWNLOADER = "DOWNLOADER";
    public static final String DECISION = "DECISION";
    public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String WEBRTC = "WEBRTC";
    public static final String MESSAGES_P2P = "MESSAGES_P2P";
    public static final String CHUNK = "CHUNK";
    public static final String SENDING_DATA = "SENDING_DATA";
    public static final String TRACKER = "TRACKER";
    public static final String DATA_CHANNEL = "DATA_CHANNEL";
    public static final String MESSAGE_QUEUE = "MESSAGE_QUEUE";
    public static final String EVENTS_P2P = "EVENTS_P2P";
    public static final String PEER_SELECTION = "PEER_SELECTION";
    public static final String STORAGE = "STORAGE";
    public static final String SUBSCRIPTION = "SUBSCRIPTION";

    private C() {
    }
}
