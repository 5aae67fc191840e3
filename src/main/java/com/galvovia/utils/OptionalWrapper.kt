/*
 * Boxes a nullable value, by extension or plain call.
 */
package com.galvovia.utils

class OptionalWrapper<T>(
    val value: T?
)

fun <T> T?.wrapOptional() = OptionalWrapper(this)

/**
 * Avoids a JVM signature clash with the extension above.
 */
@JvmName("wrapOptionalValue")
fun <T> wrapOptional(value: T?) = OptionalWrapper(value)
