/*
 * The module spec that ReactNativeScreenRecorderModule implements: the methods JavaScript calls.
 */
package com.t2.reactnativescreenrecorder

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap

/**
 * Subclasses supply every method below; results reach JavaScript only through the Promise
 * arguments of startRecording and stopRecording, while the rest return nothing.
 */
abstract class NativeReactNativeScreenRecorderSpec(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    abstract fun addListener(eventName: String)
    /**
     * count arrives as a Double, the form in which JavaScript numbers reach this signature.
     */
    abstract fun removeListeners(count: Double)
    abstract fun startRecording(config: ReadableMap, promise: Promise)
    abstract fun stopRecording(promise: Promise)
    abstract fun pauseRecording()
    abstract fun resumeRecording()
    abstract fun deleteRecording(filename: String)
}
