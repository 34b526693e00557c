/*
 * Exposes a JavaScript-callable method that cuts a time range out of a local video with FFmpegKit
 * on a new thread, then resolves the promise with a file URI to the copy in the app cache, or
 * rejects it.
 */
package ru.lanvifen.appseller

import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class VideoTrimModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "VideoTrimModule"

    // @ReactMethod говорит, что этот метод можно вызвать из JavaScript
    @ReactMethod
    fun trimVideo(inputPath: String, startTime: Double, endTime: Double, promise: Promise) {
        // Запускаем FFmpeg в фоновом потоке
        Thread {
            // Times are in seconds: start 2.5 and end 10.0 give -ss 2.5 -t 7.5.
            try {
                // Убираем 'file://' префикс, если он есть
                val cleanInputPath = inputPath.removePrefix("file://")

                // Создаем путь для временного файла обрезки в кэше приложения
                val outputPath = File(reactContext.cacheDir, "trim_${System.currentTimeMillis()}.mp4").absolutePath

                // Собираем команду для FFmpeg. Длительность = конец - начало.
                val arguments = arrayOf(
                    "-i", cleanInputPath,
                    "-ss", startTime.toString(),
                    "-t", (endTime - startTime).toString(),
                    "-c", "copy",
                    "-movflags", "+faststart",
                    outputPath
                )
                Log.d("VideoTrimModule", "FFmpeg command: ${arguments.joinToString(" ")}")

                // Blocks this worker thread until FFmpeg finishes, which is why the work runs off
                // the calling thread.
                val session = FFmpegKit.executeWithArguments(arguments)

                if (session.returnCode.isValueSuccess) {
                    // Если все прошло успешно, возвращаем JS путь к обрезанному файлу
                    promise.resolve("file://$outputPath")
                } else {
                    // Если произошла ошибка, отклоняем промис
                    promise.reject("TRIM_ERROR", session.output ?: "Unknown FFmpeg error")
                }
            } catch (e: Exception) {
                // Exceptions, including FFmpegKit failures, still settle the promise, so the
                // JavaScript caller is not left waiting.
                promise.reject("TRIM_EXCEPTION", e.localizedMessage, e)
            }
        }.start()
    }
}
