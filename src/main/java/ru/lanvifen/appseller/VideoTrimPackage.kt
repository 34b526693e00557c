/*
 * The package React Native loads to create VideoTrimModule.
 */
package ru.lanvifen.appseller

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class VideoTrimPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(VideoTrimModule(reactContext))
}
