/*
 * Stand-ins for React Native's bridge (its real classes need the native runtime): what the modules
 * call, and what the host drives them with: the current activity, the JS modules, onActivityResult
 * and a Promise it can wait on.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    val jsModules = HashMap<Class<*>, Any>()
    private val activityEventListeners = ArrayList<BaseActivityEventListener>()

    fun addActivityEventListener(listener: BaseActivityEventListener) {
        activityEventListeners += listener
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    /**
     * An unregistered type yields null here, unlike React Native, which hands back a proxy for any
     * JavaScript module interface.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(jsModules[type])
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}

open class BaseActivityEventListener {
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

open class ReadableMap : HashMap<String, Any?>() {
    fun hasKey(name: String) = containsKey(name)
    fun getBoolean(name: String) = get(name) as Boolean
}

class WritableMap : ReadableMap() {
    fun putString(key: String, value: String?) = set(key, value)
    fun putBoolean(key: String, value: Boolean) = set(key, value)
}

object Arguments {
    fun createMap() = WritableMap()
}

/** Settles once; the host reads value, or code and message, after await. */
class Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    fun resolve(value: Any?) = settle { this.value = value }

    /**
     * The throwable is dropped here, unlike React Native, which passes its stack trace to
     * JavaScript with the rejection.
     */
    fun reject(code: String, message: String?, throwable: Throwable? = null) = settle {
        this.code = code
        this.message = message
    }

    private fun settle(outcome: () -> Unit) = synchronized(this) {
        if (settled.count > 0) outcome().also { settled.countDown() }
    }

    fun await(seconds: Long = 60) = apply { check(settled.await(seconds, TimeUnit.SECONDS)) { "Promise still pending" } }

    override fun toString() = code?.let { "rejected $it: $message" } ?: "resolved $value"
}
