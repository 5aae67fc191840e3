// Stand-in for the video player's React Native base module (its React Native library is not served): a native
// module that keeps its ReactApplicationContext as `context` and hands it to RejectPromiseOnExceptionBlock.
package com.bitmovin.player.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class BitmovinBaseModule(protected val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    init {
        RejectPromiseOnExceptionBlock.context = context
    }
}
