/*
 * Wraps a string-keyed map of arbitrary objects with get, set, remove and clear operations.
 */
package com.draribex.plugin.core.storage;

import java.util.HashMap;

public class StorageCustomDecision {
  public HashMap<String, Object> dataStore;

  public StorageCustomDecision() {
    dataStore = new HashMap<>();
  }

  /**
   * Returns null both for a missing key and for a key stored with null.
   */
  public Object getData(String key) {
    return dataStore.containsKey(key) ? dataStore.get(key) : null;
  }

  public void removeData(String key) {
    dataStore.remove(key);
  }

  public void reset() {
    dataStore.clear();
  }

  public void setData(String key, Object value) {
    dataStore.put(key, value);
  }
}
