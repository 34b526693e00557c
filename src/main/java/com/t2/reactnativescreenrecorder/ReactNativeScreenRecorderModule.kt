/*
 * Exposes Android screen recording to React Native. startRecording prepares a fresh output
 * directory and, when audio is wanted, obtains microphone permission before asking for
 * MediaProjection consent. The activity-result listener then hands the granted intent to
 * HBRecorder. HBRecorder reports back through the HBRecorderListener methods, while completion,
 * errors and system-initiated stops all funnel into onRecordingStopped. Promises, pending config
 * and the recorder are shared mutable fields, so one recording flow at a time is assumed.
 * JavaScript receives recordingStatusChanged and stopEvent events.
 */
package com.t2.reactnativescreenrecorder

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import androidx.core.content.ContextCompat
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@ReactModule(name = ReactNativeScreenRecorderModule.NAME)
class ReactNativeScreenRecorderModule(reactContext: ReactApplicationContext) :
    NativeReactNativeScreenRecorderSpec(reactContext), HBRecorderListener {
    companion object {
        const val NAME = "ReactNativeScreenRecorder"
        private const val TAG = "ScreenRecorder"
        /**
         * Distinct codes let the shared activity-result and permission callbacks ignore results
         * meant for the other request.
         */
        private const val SCREEN_RECORD_REQUEST_CODE = 1000
        private const val AUDIO_PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * Replaced on every launchScreenCapture; while null, stop, pause and resume do nothing.
     */
    private var hbRecorder: HBRecorder? = null
    private var startPromise: Promise? = null
    private var stopPromise: Promise? = null
    /**
     * Kept only so the projection callback can be unregistered when recording ends.
     */
    private var mediaProjection: MediaProjection? = null
    private var pendingConfig: ReadableMap? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards onRecordingStopped so it runs once per recording, even when completion, error and a
     * system stop all fire.
     */
    private val isRecordingActive = AtomicBoolean(false)

    // Declared before init {} — initializer order matters in Kotlin classes
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.d(TAG, "MediaProjection.onStop — system stopped recording")
            onRecordingStopped(hbRecorder?.getFileUri())
        }
    }

    init {
        reactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Results with other request codes are left alone.
                if (requestCode != SCREEN_RECORD_REQUEST_CODE) return
                when (resultCode) {
                    // RESULT_CANCELED is the code returned when the consent dialog is dismissed;
                    // other result codes are ignored.
                    Activity.RESULT_CANCELED -> {
                        Log.d(TAG, "User denied permission")
                        startPromise?.resolve("userDeniedPermission")
                    }
                    Activity.RESULT_OK -> {
                        // Without intent data no capture is started.
                        if (data != null) {
                            Log.d(TAG, "User accepted permission")
                            hbRecorder?.startCapture(data, resultCode)
                        }
                    }
                }
            }
        })
    }

    override fun getName(): String = NAME

    /**
     * Empty bodies satisfy the spec; events are emitted through emitEvent whatever listeners
     * exist.
     */
    @ReactMethod override fun addListener(eventName: String) {}
    @ReactMethod override fun removeListeners(count: Double) {}

    // START
    // When a configuration key is missing (!hasKey), the default value is assumed
    @ReactMethod
    override fun startRecording(config: ReadableMap, promise: Promise) {
        startPromise = promise

        val dirPath = reactApplicationContext.getExternalFilesDir("RecordScreen") ?: run {
            promise.reject("RECORDER_ERROR", "Could not access external storage")
            return
        }

        // Clearing the directory removes any earlier recording, so a URI returned by a previous
        // stop no longer points to a file.
        if (dirPath.exists()) deleteDirectory(dirPath)

        // If deleteDirectory failed, the directory still exists and mkdirs returns false, so the
        // start is rejected.
        if (!dirPath.mkdirs()) {
            Log.e(TAG, "Failed to create directory: ${dirPath.absolutePath}")
            promise.reject("RECORDER_ERROR", "Failed to create output directory")
            return
        }

        // A .nomedia file keeps the media scanner from indexing the recordings; failure to create
        // it is only logged.
        runCatching { File(dirPath, ".nomedia").createNewFile() }
            .onFailure { Log.e(TAG, "Error creating .nomedia file: ${it.message}") }

        // A config of {} or {mic: true} gives true, and {mic: false} gives false.
        val audioEnabled = !config.hasKey("mic") || config.getBoolean("mic")

        if (audioEnabled && !hasAudioPermission()) {
            // Store config and request RECORD_AUDIO first; capture starts in the callback
            pendingConfig = config
            requestAudioPermission()
            return
        }

        launchScreenCapture(config, audioEnabled)
    }

    // STOP
    @ReactMethod
    override fun stopRecording(promise: Promise) {
        Log.d(TAG, "stopRecording")
        // Resolved later by onRecordingStopped with the file URI; with no recorder this promise
        // stays pending.
        stopPromise = promise
        hbRecorder?.stop()
    }

    // PAUSE or RESUME
    @ReactMethod
    override fun pauseRecording() {
        Log.d(TAG, "pauseRecording")
        hbRecorder?.pause()
    }

    @ReactMethod
    override fun resumeRecording() {
        Log.d(TAG, "resumeRecording")
        hbRecorder?.resume()
    }

    @ReactMethod
    override fun deleteRecording(filename: String) {
        val file = File(filename)
        // filename is treated as a full path, and a missing file is silently ignored.
        if (!file.exists()) return
        if (file.delete()) Log.d(TAG, "deleteRecording $filename")
        else Log.d(TAG, "unable to delete $filename")
    }

    private fun requestAudioPermission() {
        // Permission requests need an activity implementing PermissionAwareActivity.
        val activity = currentActivity as? PermissionAwareActivity
        if (activity == null) {
            // No activity context — start capture without audio rather than blocking forever
            pendingConfig?.let { launchScreenCapture(it, audioEnabled = false) }
            // Cleared so a later permission result cannot launch a second capture.
            pendingConfig = null
            return
        }

        activity.requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            AUDIO_PERMISSION_REQUEST_CODE,
            object : PermissionListener {
                override fun onRequestPermissionsResult(
                    requestCode: Int,
                    permissions: Array<out String>,
                    grantResults: IntArray
                ): Boolean {
                    if (requestCode != AUDIO_PERMISSION_REQUEST_CODE) return false
                    // An empty grantResults, as when the request is interrupted, counts as denied,
                    // so capture continues video-only.
                    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    val config = pendingConfig
                    pendingConfig = null
                    // Start capture regardless: if denied, continue with video-only
                    config?.let { launchScreenCapture(it, audioEnabled = granted) }
                    // Returning true marks the result as handled by this listener.
                    return true
                }
            }
        )
    }

    /**
     * Shows the system's MediaProjection consent dialog. Called after audio permission
     * is resolved so the dialogs appear sequentially, not simultaneously.
     */
    private fun launchScreenCapture(config: ReadableMap, audioEnabled: Boolean) {
        val dirPath = reactApplicationContext.getExternalFilesDir("RecordScreen") ?: return

        // Each launch builds a new recorder with this module as listener; any previous instance is
        // dropped.
        hbRecorder = HBRecorder(reactApplicationContext, this).apply {
            setAudioEnabled(audioEnabled)
            setFileName("DEFAULT")
            setOutputPath(dirPath.toString())
        }

        // Default notification message only applies when notificationActionEnabled is off
        if (!config.hasKey("notificationActionEnabled") || config.getBoolean("notificationActionEnabled") == false) {
            hbRecorder?.setNotificationMessage("Stop recording from the application")
        }

        // The recorder is already configured at this point, but without an activity the consent
        // dialog cannot be shown.
        val activity = currentActivity ?: run {
            startPromise?.reject("RECORDER_ERROR", "No active Activity")
            return
        }

        runCatching {
            val projectionManager = reactApplicationContext
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The user's answer arrives in the activity-result listener registered in init,
            // matched by SCREEN_RECORD_REQUEST_CODE.
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_RECORD_REQUEST_CODE)
        }.onFailure { error ->
            startPromise?.reject("RECORDER_ERROR", error.message)
        }
    }

    private fun onRecordingStopped(fileUri: String?) {
        // compareAndSet lets only the first caller flip true to false; later calls, or calls made
        // when no recording started, return at once.
        if (!isRecordingActive.compareAndSet(true, false)) return

        // Unregistering first keeps a later system stop from calling back into a finished
        // recording.
        mediaProjection?.unregisterCallback(projectionCallback)
        mediaProjection = null

        stopPromise?.resolve(fileUri)
        stopPromise = null

        emitRecordingStatusChanged(false)

        val eventMap = Arguments.createMap().apply {
            // fileUri is null on the error path, so JavaScript receives a null value.
            putString("value", fileUri)
        }
        emitEvent("stopEvent", eventMap)
    }

    /**
     * Uses reflection to reach the ScreenRecordService instance that HBRecorder started
     * internally, then reads its mMediaProjection field to register a Callback.
     */
    private fun registerProjectionCallbackViaReflection() {
        try {
            // Reads the private mServices map of this process's ActivityThread to find
            // HBRecorder's running service by class name.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
            val mServicesField = activityThread!!.javaClass.getDeclaredField("mServices")
            mServicesField.isAccessible = true
            val services = mServicesField.get(activityThread) as Map<*, *>
            val recorderService = services.values.firstOrNull {
                it?.javaClass?.name == "com.hbisoft.hbrecorder.ScreenRecordService"
            }
            if (recorderService == null) {
                Log.w(TAG, "ScreenRecordService not found — system-stop detection unavailable")
                return
            }
            // Any change to these private fields throws, which the catch below turns into a
            // warning; recording itself is unaffected.
            val field = recorderService.javaClass.getDeclaredField("mMediaProjection")
            field.isAccessible = true
            val projection = field.get(recorderService) as? MediaProjection
            if (projection == null) {
                Log.w(TAG, "mMediaProjection is null — system-stop detection unavailable")
                return
            }
            // The callback is posted on the main looper via mainHandler.
            projection.registerCallback(projectionCallback, mainHandler)
            mediaProjection = projection
            Log.d(TAG, "MediaProjection.Callback registered via reflection")
        } catch (e: Exception) {
            Log.w(TAG, "Could not register MediaProjection callback: ${e.message}")
        }
    }

    /**
     * Emits an event to JavaScript via RN's DeviceEventManagerModule
     */
    private fun emitEvent(eventName: String, eventData: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, eventData)
    }

    private fun emitRecordingStatusChanged(isRecording: Boolean) {
        val payload = Arguments.createMap().apply {
            putBoolean("isRecording", isRecording)
        }
        emitEvent("recordingStatusChanged", payload)
    }

    private fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun deleteDirectory(directory: File): Boolean {
        // A path that is already gone counts as deleted.
        if (!directory.exists()) return true
        if (directory.isDirectory) {
            // listFiles may return null, in which case children are skipped and only the directory
            // delete is attempted.
            directory.listFiles()?.forEach { child ->
                if (!deleteDirectory(child)) return false
            }
        }
        return directory.delete()
    }

    // HBRecorderListener
    override fun HBRecorderOnStart() {
        Log.d(TAG, "HBRecorder Started")
        // The flag is set before the callback is registered, so a system stop arriving right away
        // still passes the guard in onRecordingStopped.
        isRecordingActive.set(true)
        registerProjectionCallbackViaReflection()
        startPromise?.resolve("started")
        // Cleared so a later error does not touch a promise that has already been resolved.
        startPromise = null
        emitRecordingStatusChanged(true)
    }

    override fun HBRecorderOnComplete() {
        Log.d(TAG, "HBRecorder Completed. URI: ${hbRecorder?.getFileUri()}")
        onRecordingStopped(hbRecorder?.getFileUri())
    }

    override fun HBRecorderOnPause() {
        Log.d(TAG, "HBRecorder Paused")
    }

    override fun HBRecorderOnResume() {
        Log.d(TAG, "HBRecorder Resumed")
    }

    override fun HBRecorderOnError(errorCode: Int, reason: String) {
        Log.d(TAG, "HBRecorderOnError: $errorCode $reason")
        // After a successful start startPromise is null and this rejection does nothing;
        // onRecordingStopped then resolves any stopPromise with null.
        startPromise?.reject("RECORDER_ERROR", "RecorderOnError:$errorCode $reason")
        startPromise = null
        onRecordingStopped(null)
    }
}
