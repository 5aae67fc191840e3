/*
 * Accumulates byte and time totals: twelve plain int counters plus five maps, split by network
 * type and by device type, each keyed by metric name. reset zeroes the counters and seeds every
 * map with each metricKeys entry at 0. The add methods then sum a value into the map chosen by a
 * type string.
 */
package com.draribex.plugin.core.services;

import java.util.HashMap;

class BaseMetrics {
	public String[] metricKeys = {
		"MB_peer",
		"MB_server",
		"sec_peer",
		"sec_server",
		"bufferFactor",
	};
	public int counterA;
	public int counterB;
	public int counterC;
	public int counterD;
	public int counterE;
	public int counterF;
	public int counterG;
	public int counterH;
	public int counterI;
	public int counterJ;
	public int counterK;
	public int counterL;

	public HashMap<String, Long> cellularBytes = new HashMap<>();
	public HashMap<String, Long> wifiBytes = new HashMap<>();

	public HashMap<String, Long> phoneBytes = new HashMap<>();
	public HashMap<String, Long> tabletBytes = new HashMap<>();
	public HashMap<String, Long> desktopBytes = new HashMap<>();

	public BaseMetrics() {
	}

	public void reset() {
		counterA = 0;
		counterB = 0;
		counterC = 0;
		counterD = 0;
		counterE = 0;
		counterF = 0;
		counterG = 0;
		counterH = 0;
		counterI = 0;
		counterJ = 0;
		counterK = 0;
		counterL = 0;

		for (String metricKey: metricKeys ) {
			phoneBytes.put(metricKey, 0L);
			tabletBytes.put(metricKey, 0L);
			desktopBytes.put(metricKey, 0L);
			cellularBytes.put(metricKey, 0L);
			wifiBytes.put(metricKey, 0L);
		}
	}

	/**
	 * getOrDefault lets a missing key (before reset, or outside metricKeys) start from 0; adding 5
	 * to "MB_peer" holding 3 stores 8. Other type strings are ignored, and a null type or value
	 * throws NullPointerException.
	 */
	public void addNetworkBytes(String connectionType, String key, Long value) {
		if (connectionType.equals("wifi")) {
			wifiBytes.put(key, wifiBytes.getOrDefault(key, 0L) + value);
		} else if (connectionType.equals("cellular")) {
			cellularBytes.put(key, cellularBytes.getOrDefault(key, 0L) + value);
		}
	}

	/**
	 * Same summing as addNetworkBytes, over the three device maps; unrecognised device types
	 * change nothing.
	 */
	public void addDeviceBytes(String deviceType, String key, Long value) {
		if (deviceType.equals("phone")) {
			phoneBytes.put(key, phoneBytes.getOrDefault(key, 0L) + value);
		} else if (deviceType.equals("tablet")) {
			tabletBytes.put(key, tabletBytes.getOrDefault(key, 0L) + value);
		} else if (deviceType.equals("desktop")) {
			desktopBytes.put(key, desktopBytes.getOrDefault(key, 0L) + value);
		}
	}
}
