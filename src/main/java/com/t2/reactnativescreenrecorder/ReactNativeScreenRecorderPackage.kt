/*
 * The package React Native loads to create the screen recorder module.
 */
package com.t2.reactnativescreenrecorder

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactNativeScreenRecorderPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactNativeScreenRecorderModule(reactContext))
}
