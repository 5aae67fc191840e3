// Stand-in for the video player's React Native typed promise (its React Native library is not served): a
// Promise that resolves with a T (Unit goes to JavaScript as null) or rejects with an exception.
package com.bitmovin.player.reactnative

import com.facebook.react.bridge.Promise

class TPromise<T>(private val promise: Promise) {
    fun resolve(value: T) {
        promise.resolve(if (value == Unit) null else value)
    }

    fun reject(throwable: Throwable) {
        promise.reject(throwable)
    }
}
