// Stand-in for React Native's WritableMap: a JavaScript object built by native code (event
// payloads) or by whoever plays the JavaScript side (call arguments).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);
}
