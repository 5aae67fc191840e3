package com.draribex.plugin.p2pcom.Events;

import com.draribex.plugin.utils.P2PFactory;

/**
 * Holds the one EventsP2PLoader of a P2PFactory: loaders register on it and the message service
 * emits on it, so both must reach the same instance.
 */
public class Events {
	public final EventsP2PLoader eventsP2PLoader;

	public Events(P2PFactory factory) {
		this.eventsP2PLoader = new EventsP2PLoader(factory);
	}

	public EventsP2PLoader getEventsP2PLoader() {
		return eventsP2PLoader;
	}
}
