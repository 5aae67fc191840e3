// Stand-in for React Native's Promise: how a module answers a JavaScript call. Whoever plays the
// JavaScript side (an example, a test) implements it and sees the value or the error.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);

    default void reject(Throwable throwable) {
        reject(null, throwable.getMessage(), throwable);
    }

    default void reject(String code, String message) {
        reject(code, message, null);
    }

    default void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable);
    }
}
