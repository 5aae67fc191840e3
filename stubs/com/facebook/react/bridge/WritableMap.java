// Stand-in for React Native's WritableMap: a JavaScript object built by native code (event
// payloads) or by whoever plays the JavaScript side (call arguments).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putArray(String key, ReadableArray value);

    void putNull(String key);
}
