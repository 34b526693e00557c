/*
 * Drives the screen recorder module through Host. A start call's promise stays pending until the
 * test answers the microphone request and the screen capture consent, and the module's events
 * collect in host.events in order. The tests seed and delete the RecordScreen external files
 * folder to check how a start treats it.
 */
package com.t2.reactnativescreenrecorder

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.lanvifen.appseller.Host
import ru.lanvifen.appseller.file

@RunWith(RobolectricTestRunner::class)
class ReactNativeScreenRecorderModuleTest {
    private val host = Host()
    private val recorder = host.recorder
    private val folder = host.context.getExternalFilesDir("RecordScreen")!!

    /**
     * Leaves "mic" out when null, which is the case where the module asks for the microphone
     * permission.
     */
    private fun start(mic: Boolean? = null) = Promise().also { promise ->
        recorder.startRecording(Arguments.createMap().apply { mic?.let { putBoolean("mic", it) } }, promise)
    }

    /**
     * mic false skips the permission request, so only consent is answered before awaiting.
     */
    private fun record() = start(mic = false).also { host.activity.answerConsent(host.context, accepted = true) }.await()

    @Test
    fun startRecordingAsksForTheMicrophoneThenConsentInAFreshFolder() {
        folder.mkdirs()
        val stale = File(folder, "old.mp4").apply { createNewFile() }
        val started = start()
        // true means a permission request was pending, which shows the module asked.
        assertTrue(host.activity.answerPermission(granted = true))
        host.activity.answerConsent(host.context, accepted = true)
        assertEquals("started", started.await().value)
        // A start clears files left in the folder.
        assertFalse(stale.exists())
        assertEquals(listOf("recordingStatusChanged" to mapOf("isRecording" to true)), host.events)
    }

    @Test
    fun startRecordingWithTheMicrophoneDeniedRecordsWithoutAudio() {
        val started = start()
        assertTrue(host.activity.answerPermission(granted = false))
        host.activity.answerConsent(host.context, accepted = true)
        assertEquals("started", started.await().value)
    }

    @Test
    fun startRecordingResolvesUserDeniedPermissionWhenConsentIsRefused() {
        val started = start(mic = false)
        host.activity.answerConsent(host.context, accepted = false)
        assertEquals("userDeniedPermission", started.await().value)
    }

    @Test
    fun startRecordingRejectsWithoutAnActivityOrOnARecorderError() {
        host.context.currentActivity = null
        assertEquals("RECORDER_ERROR", start().await().code)

        host.context.currentActivity = host.activity
        val started = start(mic = false)
        // Deleting the folder before consent makes the recorder fail after the user accepts.
        folder.deleteRecursively()
        host.activity.answerConsent(host.context, accepted = true)
        assertEquals("RECORDER_ERROR", started.await().code)
    }

    @Test
    fun stopRecordingResolvesTheRecordingAndEmitsBothEvents() {
        record()
        val uri = host.call { recorder.stopRecording(it) }.value as String
        assertTrue(file(uri).isFile)
        // drop(1) skips the start event.
        assertEquals(listOf("recordingStatusChanged" to mapOf("isRecording" to false), "stopEvent" to mapOf("value" to uri)), host.events.drop(1))
    }

    @Test
    fun pauseAndResumeReachTheRecorder() {
        record()
        recorder.pauseRecording()
        recorder.resumeRecording()
        // Pause and resume are checked only through the messages logged under the ScreenRecorder
        // tag.
        val messages = ShadowLog.getLogsForTag("ScreenRecorder").map { it.msg }
        assertTrue(messages.containsAll(listOf("HBRecorder Paused", "HBRecorder Resumed")))
    }

    @Test
    fun deleteRecordingDeletesTheFile() {
        record()
        val recording = file(host.call { recorder.stopRecording(it) }.value)
        recorder.deleteRecording(recording.path)
        assertFalse(recording.exists())
    }
}
