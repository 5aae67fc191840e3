package com.draribex.plugin.manifest.DASH.parser.dataSource;

/**
 * Listener of load events. No listener is registered, so the dispatcher's events go nowhere.
 */
public interface MediaSourceEventListener {

    class EventDispatcher {
        public EventDispatcher() {
        }

        public void loadStarted(LoadEventInfo loadEventInfo, int dataType) {
        }

        public void loadCompleted(LoadEventInfo loadEventInfo, int dataType) {
        }
    }
}
