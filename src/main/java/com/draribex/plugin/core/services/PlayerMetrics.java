/*
 * Holds a player's metric fields: byte and second totals, quality and rebuffering figures,
 * per-protocol and per-quality counts, and per-network and per-device byte maps, alongside a
 * nested BaseMetrics. The constructor calls reset, which zeroes the totals, replaces the count
 * maps, seeds each byte map with every metricKeys entry at 0, and resets baseMetrics. addToDevice
 * and addToNetwork then add into those seeded entries.
 */
package com.draribex.plugin.core.services;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerMetrics {
	public String idKey;
	public long startTime;
	public long timestamp;
	public int sec_rebuf;
	public int switchCount;
	public int bestQuality;
	public int otherQualities;
	public int timeLQ;
	public int timeHQ;
	public int bufferFactor;
	public String connectionType = "";
	public String streamLabel;
	public String platform = "dev12Android";
	public String platformVersion = "dev12Android";
	public int B_manifest;
	public int MB_server;
	public int MB_peer;
	public int MB_peer_ip;
	public int MB_peer_country;
	public int MB_peer_region;
	public int MB_peer_city;
	public int sec_peer;
	public int sec_server;
	public String[] metricKeys = {
		"MB_peer",
		"MB_server",
		"sec_peer",
		"sec_server",
		"bufferFactor",
	};
	public int P2P_requests_abort;
	public HashMap<String, Integer> P2P_abort_reason;
	public String network;
	public String device;
	public String video_id;
	public String p2pConf = "";

	public BaseMetrics baseMetrics = new BaseMetrics();

	public int counterC;
	public int counterF;
	public int counterI;
	public int counterK;
	public int counterL;
	public int counterH;
	public HashMap<String, Long> cellularBytes = new HashMap<>();
	public HashMap<String, Long> wifiBytes = new HashMap<>();

	public HashMap<String, Long> phoneBytes = new HashMap<>();
	public HashMap<String, Long> tabletBytes = new HashMap<>();
	public HashMap<String, Long> desktopBytes = new HashMap<>();
	public HashMap<String, Integer> protocolCounts;
	public HashMap<String, Integer> qualityCounts;

	public ArrayList<String> collection;

	public PlayerMetrics() {
		this.reset();
	}

	/**
	 * Reads with get, so the key must already be in the chosen map, and reset puts only the
	 * metricKeys names there. For any other key get returns null, and unboxing it throws
	 * NullPointerException. Device types other than the three cases are ignored, and a null type
	 * throws.
	 */
	public void addToDevice(String deviceType, String key, Long value) {
		switch (deviceType) {
			case "tablet":
				tabletBytes.put(key, tabletBytes.get(key) + value);
				break;
			case "phone":
				phoneBytes.put(key, phoneBytes.get(key) + value);
				break;
			case "desktop":
				desktopBytes.put(key, desktopBytes.get(key) + value);
				break;
		}
	}

	/**
	 * Same precondition as addToDevice: the key must be a metricKeys name seeded by reset.
	 */
	public void addToNetwork(String networkType, String key, Long value) {
		if (networkType.equals("wifi")) {
			wifiBytes.put(key, wifiBytes.get(key) + value);
		} else if (networkType.equals("cellular")) {
			cellularBytes.put(key, cellularBytes.get(key) + value);
		}
	}

	public void reset() {
		B_manifest = 0;
		MB_server = 0;
		MB_peer = 0;
		MB_peer_ip = 0;
		MB_peer_country = 0;
		MB_peer_region = 0;
		MB_peer_city = 0;
		sec_peer = 0;
		sec_server = 0;

		// The count maps are replaced with new instances, so references taken before reset keep
		// the old contents, whereas the byte maps below are cleared in place.
		protocolCounts = new HashMap<>();
		protocolCounts.put("http", 0);

		qualityCounts = new HashMap<>();
		qualityCounts.put("SD", 0);
		qualityCounts.put("HD", 0);
		qualityCounts.put("FullHD", 0);
		qualityCounts.put("2K", 0);
		qualityCounts.put("4K", 0);
		qualityCounts.put("8K", 0);
		qualityCounts.put("audio", 0);

		timestamp = 0;
		video_id = "";
		sec_rebuf = 0;
		switchCount = 0;
		bestQuality = 0;
		otherQualities = 0;
		timeLQ = 0;
		timeHQ = 0;
		counterI = 0;
		counterF = 0;
		connectionType = "";
		streamLabel = "";
		// Copies platform into platformVersion, so any change to platformVersion is undone on
		// every reset.
		platformVersion = platform;
		bufferFactor = 0;
		P2P_requests_abort = 0;
		P2P_abort_reason = new HashMap<>();
		phoneBytes.clear();
		tabletBytes.clear();
		desktopBytes.clear();
		cellularBytes.clear();
		wifiBytes.clear();
		baseMetrics.reset();

		for (String metricKey: metricKeys ) {
			phoneBytes.put(metricKey, 0L);
			tabletBytes.put(metricKey, 0L);
			desktopBytes.put(metricKey, 0L);
			cellularBytes.put(metricKey, 0L);
			wifiBytes.put(metricKey, 0L);
		}

	}
}
