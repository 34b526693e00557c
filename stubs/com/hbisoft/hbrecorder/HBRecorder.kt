/*
 * Stand-in for HBRecorder, the device's screen capture: starting creates the recording's file in
 * the output path, left empty; each step reports to the listener.
 */
package com.hbisoft.hbrecorder

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException

interface HBRecorderListener {
    fun HBRecorderOnStart()
    fun HBRecorderOnComplete()
    fun HBRecorderOnError(errorCode: Int, reason: String)
    fun HBRecorderOnPause()
    fun HBRecorderOnResume()
}

class HBRecorder(context: Context, private val listener: HBRecorderListener) {
    private var fileName = ""
    private var outputPath = ""
    private var file: File? = null

    /**
     * The flag is ignored here, unlike HBRecorder, which records audio along with the screen when
     * it is set.
     */
    fun setAudioEnabled(enabled: Boolean) {}
    fun setFileName(name: String) { fileName = name }
    fun setOutputPath(path: String) { outputPath = path }
    fun setNotificationMessage(message: String) {}

    fun startCapture(data: Intent, resultCode: Int) {
        val recording = File(outputPath, "$fileName.mp4")
        try {
            recording.createNewFile()
        } catch (e: IOException) {
            return listener.HBRecorderOnError(1, "Cannot create $recording: ${e.message}")
        }
        file = recording
        listener.HBRecorderOnStart()
    }

    fun pause() = listener.HBRecorderOnPause()
    fun resume() = listener.HBRecorderOnResume()
    fun stop() = listener.HBRecorderOnComplete()
    fun getFileUri() = file?.let { "file://${it.path}" }
}
