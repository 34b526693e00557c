/*
 * Stand-ins for React Native's event emitter and its permission-aware activity contract.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /** The host registers one with ReactApplicationContext.jsModules to receive the events. */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}

interface PermissionListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
