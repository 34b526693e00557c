/*
 * The start (`mvn -q test -Dtest=AppHost`): plays React Native's and Nitro's part under Robolectric
 * and calls each module as JavaScript would, printing each outcome and event. The tests share its
 * helpers.
 */
package ru.lanvifen.appseller

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.compressor.HybridCompressor
import com.jalderix.nitro.compressor.HybridCompressorSpec
import com.jalderix.nitro.core.AnyMap
import com.jalderix.nitro.core.Promise as NitroPromise
import com.t2.reactnativescreenrecorder.ReactNativeScreenRecorderModule
import com.t2.reactnativescreenrecorder.ReactNativeScreenRecorderPackage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lanvifen.appseller.server.FileServer

/** React Native's activity, which hands the user's permission answers to the listener. */
class HostActivity : Activity(), PermissionAwareActivity {
    /**
     * Holds the pending request's reply until answerPermission runs it; it is null when no request
     * waits.
     */
    private var answer: ((Boolean) -> Unit)? = null

    /**
     * Stores the answer instead of replying, so a test picks when and how the request is answered;
     * a grant also marks the permissions granted in Robolectric.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        answer = { granted ->
            if (granted) shadowOf(application).grantPermissions(*permissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            listener?.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { result })
        }
    }

    /** Answers the pending permission request; false when none is pending. */
    fun answerPermission(granted: Boolean) = answer?.let { it(granted); answer = null } != null

    /** Answers the screen capture consent that the module asked for. */
    fun answerConsent(context: ReactApplicationContext, accepted: Boolean) {
        // The consent screen is the last activity the module started for a result; its request
        // code is passed back so the module can match the reply.
        val request = shadowOf(this).nextStartedActivityForResult
        context.onActivityResult(this, request.requestCode, if (accepted) RESULT_OK else RESULT_CANCELED, Intent())
    }
}

/**
 * Property initializers and init run in declaration order, so the modules are built before the
 * context gets its activity and emitter, and compressor is built after both.
 */
class Host {
    val application = RuntimeEnvironment.getApplication()!!
    val context = ReactApplicationContext(application)
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()!!
    val events = ArrayList<Pair<String, Any?>>()
    /**
     * Modules come through their packages, as React Native builds them; single() fails unless a
     * package makes exactly one.
     */
    val trim = VideoTrimPackage().createNativeModules(context).single() as VideoTrimModule
    val recorder = ReactNativeScreenRecorderPackage().createNativeModules(context).single() as ReactNativeScreenRecorderModule

    init {
        // HybridCompressor reads its context from here on every operation.
        NitroModules.applicationContext = context
        context.currentActivity = activity
        // Emitted events are printed and recorded in order, for tests to compare.
        context.jsModules[RCTDeviceEventEmitter::class.java] = RCTDeviceEventEmitter { name, data ->
            println("event $name $data")
            events += name to data
        }
    }

    val compressor = HybridCompressor()

    /** Calls a module method that takes a promise last, and waits for its outcome. */
    fun call(method: (Promise) -> Unit) = Promise().also(method).await()
}

/** Calls a private *_cxx entry point, as Nitro's native side does. */
fun HybridCompressor.cxx(name: String, vararg arguments: Any?) = HybridCompressorSpec::class.java.declaredMethods
    .single { it.name == "${name}_cxx" }.apply { isAccessible = true }.invoke(this, *arguments) as NitroPromise<*>

/** The file behind a file:// URI. */
fun file(uri: Any?) = File(uri.toString().removePrefix("file://"))

/** The entries that ffprobe reads from a file, one value a line. */
fun ffprobe(file: File, entries: String) = FFprobeKit.executeWithArguments(arrayOf("-v", "error", "-show_entries", entries,
    "-of", "csv=p=0", file.path)).output.lines().filter(String::isNotBlank)

/** A new clip with video and sound, made by ffmpeg. */
fun makeClip(dir: File, seconds: Int = 2, size: String = "640x360", bitrate: String = "2M"): File =
    File(dir, "clip_${System.nanoTime()}.mp4").also {
        // Builds the clip from FFmpeg's lavfi test pattern and sine tone, each lasting the given
        // number of seconds; -shortest stops at the shorter stream, and the nanoTime name keeps
        // clips apart.
        FFmpegKit.executeWithArguments(arrayOf("-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=25",
            "-f", "lavfi", "-i", "sine=duration=$seconds", "-c:v", "libx264", "-b:v", bitrate, "-c:a", "aac", "-shortest", it.path))
    }

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val host = Host()
        // A path given as the system property "video" replaces the generated clip.
        val clip = System.getProperty("video") ?: makeClip(host.application.cacheDir).path
        println("trimVideo($clip, 0.5, 1.5): " + host.call { host.trim.trimVideo(clip, 0.5, 1.5, it) })

        val started = Promise()
        host.recorder.startRecording(Arguments.createMap(), started)
        // Prints whether a microphone request was pending when it was answered.
        println("microphone request answered: " + host.activity.answerPermission(granted = true))
        host.activity.answerConsent(host.context, accepted = true)
        println("startRecording: " + started.await())
        host.recorder.pauseRecording()
        host.recorder.resumeRecording()
        // The recording's URI is kept so the file can be deleted next.
        val recording = host.call { host.recorder.stopRecording(it) }.also { println("stopRecording: $it") }.value.toString()
        host.recorder.deleteRecording(file(recording).path)
        println("deleteRecording: file left = " + file(recording).exists())

        val compressed = host.compressor.cxx("compress", clip, AnyMap(), { progress: Double -> println("compress progress $progress") },
            { size: Double -> println("compress output: $size bytes") }).await().toString()
        println("compress: $compressed\ngetVideoMetaData: " + host.compressor.getVideoMetaData(compressed).await())

        // The server shares the cache folder, so the compressed output can be downloaded by its
        // name; use closes the server after the upload.
        FileServer(host.application.cacheDir).use { server ->
            val url = "${server.url}/${File(compressed).name}"
            val downloaded = host.compressor.cxx("download", url, AnyMap(), { progress: Double -> println("download progress $progress") })
            println("download $url: " + downloaded.await())
            val opts = AnyMap().apply { setString("url", "${server.url}/uploaded.mp4") }
            val uploaded = host.compressor.cxx("upload", downloaded.await(), opts, { written: Double, total: Double -> println("upload $written of $total") })
            println("upload: " + uploaded.await())
        }
    }
}
