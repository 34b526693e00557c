/*
 * The start: plays React Native's part under Robolectric. It creates the context, an activity, an
 * event emitter that prints each event and the modules through their packages, then calls them as
 * JavaScript would, printing each outcome. Run it with `mvn -q test -Dtest=AppHost` (-Dvideo=PATH
 * trims that clip instead of a new one). The helpers below serve the tests too.
 */
package ru.lanvifen.appseller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.t2.reactnativescreenrecorder.ReactNativeScreenRecorderModule
import com.t2.reactnativescreenrecorder.ReactNativeScreenRecorderPackage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** React Native's activity: asks for permissions and hands the answer to the listener. */
class HostActivity : Activity(), PermissionAwareActivity {
    private var answer: ((Boolean) -> Unit)? = null

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        answer = { granted ->
            if (granted) shadowOf(application).grantPermissions(*permissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            listener?.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { result })
        }
    }

    /** The user's answer to the pending permission request; false when none is pending. */
    fun answerPermission(granted: Boolean) = answer?.let { it(granted); answer = null } != null

    /** The user's answer to the screen capture consent that the module started. */
    fun answerConsent(context: ReactApplicationContext, accepted: Boolean) {
        val request = shadowOf(this).nextStartedActivityForResult
        context.onActivityResult(this, request.requestCode, if (accepted) RESULT_OK else RESULT_CANCELED, Intent())
    }
}

class Host {
    val application = RuntimeEnvironment.getApplication()!!
    val context = ReactApplicationContext(application)
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()!!
    val events = ArrayList<Pair<String, Any?>>()
    val modules = (VideoTrimPackage().createNativeModules(context) + ReactNativeScreenRecorderPackage().createNativeModules(context))
    val trim = modules.filterIsInstance<VideoTrimModule>().single()
    val recorder = modules.filterIsInstance<ReactNativeScreenRecorderModule>().single()

    init {
        context.currentActivity = activity
        context.jsModules[RCTDeviceEventEmitter::class.java] = RCTDeviceEventEmitter { name, data ->
            println("event $name $data")
            events += name to data
        }
    }

    /** Calls a module method that takes a promise last, and waits for its outcome. */
    fun call(method: (Promise) -> Unit) = Promise().also(method).await()
}

/** A new clip with video and sound, made by ffmpeg. */
fun makeClip(dir: File, seconds: Int = 2, size: String = "640x360", bitrate: String = "2M"): File =
    File(dir, "clip_${System.nanoTime()}.mp4").also {
        FFmpegKit.executeWithArguments(arrayOf("-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=25",
            "-f", "lavfi", "-i", "sine=duration=$seconds", "-c:v", "libx264", "-b:v", bitrate, "-c:a", "aac", "-shortest", it.path))
    }

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val host = Host()
        val clip = System.getProperty("video") ?: makeClip(host.application.cacheDir).path
        println("trimVideo($clip, 0.5, 1.5): " + host.call { host.trim.trimVideo(clip, 0.5, 1.5, it) })

        val started = Promise()
        host.recorder.startRecording(Arguments.createMap(), started)
        println("microphone request answered: " + host.activity.answerPermission(granted = true))
        host.activity.answerConsent(host.context, accepted = true)
        println("startRecording: " + started.await())
        host.recorder.pauseRecording()
        host.recorder.resumeRecording()
        val stopped = host.call { host.recorder.stopRecording(it) }
        println("stopRecording: $stopped")
        host.recorder.deleteRecording(stopped.value.toString().removePrefix("file://"))
        println("deleteRecording: exists afterwards = " + File(stopped.value.toString().removePrefix("file://")).exists())
    }
}
