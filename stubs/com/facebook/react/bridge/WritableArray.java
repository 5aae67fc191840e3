// Stand-in for React Native's WritableArray: a JavaScript array built on the native side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
