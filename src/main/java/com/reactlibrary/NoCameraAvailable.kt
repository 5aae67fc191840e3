/*
 * Exception type for a missing camera, carrying a fixed message.
 */
package com.reactlibrary

class NoCameraAvailable: Exception("No camera available")
