package com.bitmovin.player.reactnative

/**
 * Private to this file, so only code here reads it.
 */
private const val MODULE_NAME = "DraribexModule"
