/*
 * The Compressor hybrid object that Nitro creates: video and audio through FFmpegKit, images through
 * Bitmap, transfers through HttpURLConnection. Each operation settles its Promise off the caller's
 * thread; outputs land in the app's cache as file:// URIs.
 */
package com.jalderix.nitro.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Session
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.AnyMap
import com.jalderix.nitro.core.Promise
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Every public method wraps its work in Promise.async, so the blocking FFmpeg, decode and network
 * calls below run inside that block. compress and upload record themselves under an optional
 * caller id for their cancel calls.
 */
class HybridCompressor : HybridCompressorSpec() {
  /**
   * This is read on every use, so NitroModules.applicationContext must be set before any operation
   * runs; otherwise error() throws IllegalStateException.
   */
  private val context: Context
    get() = NitroModules.applicationContext ?: error("NitroModules.applicationContext is not set")

  /** FFmpeg session ids of the running compressions, by compressionId. */
  private val compressions = ConcurrentHashMap<String, Long>()

  /** Connections and files of the running uploads, by uploadId. */
  private val uploads = ConcurrentHashMap<String, Pair<HttpURLConnection, File>>()
  /**
   * This handler posts only background task expirations, each tagged with its task id as the
   * token, so endBackgroundTask can drop a pending one.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var backgroundTask: Pair<String, PowerManager.WakeLock>? = null

  private fun AnyMap.number(key: String, default: Double) = if (contains(key)) getDouble(key) else default
  private fun AnyMap.text(key: String) = if (contains(key)) getString(key) else null
  private fun localPath(input: String) = input.removePrefix("file://")
  private fun newFile(extension: String) = File(context.cacheDir, "${UUID.randomUUID()}.$extension")
  private fun uri(file: File) = "file://${file.path}"

  /** width, height, duration and size, as ffprobe reads them from a video. */
  private fun probe(path: String): Map<String, String> {
    val session = FFprobeKit.executeWithArguments(arrayOf("-v", "error", "-select_streams", "v:0",
      "-show_entries", "stream=width,height:format=duration,size", "-of", "default=noprint_wrappers=1", path))
    if (!session.returnCode.isValueSuccess) throw IOException(session.output)
    // Each line splits at its first '=', so "duration=2.000000" maps duration to "2.000000"; if a
    // key repeats, its last value wins.
    return session.output.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
  }

  /** The output's URI once FFmpeg succeeded, else its failure. */
  private fun result(session: Session, output: File): String {
    // Cancellation is checked first because a cancelled session is not successful either; this
    // order makes a cancelled compress reject with CancellationException instead of IOException.
    if (session.returnCode.isValueCancel) throw CancellationException("FFmpeg session ${session.sessionId} was cancelled")
    if (!session.returnCode.isValueSuccess) throw IOException(session.output)
    return uri(output)
  }

  /**
   * Only the header is read, which fills outWidth and outHeight without decoding pixels; an
   * unreadable file leaves no positive width and becomes an IOException.
   */
  private fun bounds(file: File) = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, this)
    if (outWidth <= 0) throw IOException("Cannot decode $file")
  }

  override fun compress(input: String, config: AnyMap, onProgress: ((progress: Double) -> Unit)?, onLog: ((value: Double) -> Unit)?) = Promise.async {
    val source = localPath(input)
    // A missing input rejects here, before an output name is chosen; a file with no video stream
    // fails in getValue instead.
    val info = probe(source)
    val width = info.getValue("width").toInt()
    val height = info.getValue("height").toInt()
    val duration = info.getValue("duration").toDouble()
    // The longest side, capped by maxSize and even, as H.264 needs; the other side follows.
    val side = min(max(width, height), config.number("maxSize", 1280.0).toInt()) / 2 * 2
    val bitrate = if (config.contains("bitrate")) listOf("-b:v", "${config.getDouble("bitrate").toLong()}") else listOf()
    val output = newFile("mp4")
    // With a 640x360 source and maxSize 320, side is 320 and scale=320:-2 gives 320x180, since -2
    // keeps the aspect ratio at an even size. A 160x240 source keeps 240, as side never exceeds
    // the longest side.
    val arguments = listOf("-i", source, "-vf", if (width >= height) "scale=$side:-2" else "scale=-2:$side",
      "-c:v", "libx264", "-c:a", "aac") + bitrate + listOf("-movflags", "+faststart", output.path)
    // The completion callback puts the session exactly once, and take below blocks this promise
    // body until FFmpeg ends.
    val ended = ArrayBlockingQueue<Session>(1)
    // The null is the log callback. Statistics time is in milliseconds, so 1500 ms into a 2.0 s
    // clip reports 0.75, capped at 1.0; onLog receives the output size so far.
    val session = FFmpegKit.executeWithArgumentsAsync(arguments.toTypedArray(), { ended.put(it) }, null) { statistics ->
      onProgress?.invoke(min(statistics.time / 1000 / duration, 1.0))
      onLog?.invoke(statistics.size.toDouble())
    }
    // The id is registered only after the session starts, so cancelCompression finds it only
    // between this line and the finally below.
    val id = config.text("compressionId")
    id?.let { compressions[it] = session.sessionId }
    try {
      // Progress is forced to 1.0 after success, so the last report is 1.0 even when the
      // statistics stop short.
      result(ended.take(), output).also { onProgress?.invoke(1.0) }
    } finally {
      id?.let(compressions::remove)
    }
  }

  override fun cancelCompression(compressionId: String) {
    // An unknown or finished id does nothing; a cancelled session ends, and compress rejects
    // through result.
    compressions[compressionId]?.let(FFmpegKit::cancel)
  }

  override fun compress_audio(input: String, config: AnyMap) = Promise.async {
    val output = newFile("m4a")
    val bitrate = config.number("bitrate", 64000.0).toLong()
    result(FFmpegKit.executeWithArguments(arrayOf("-i", localPath(input), "-vn", "-c:a", "aac", "-b:a", "$bitrate", output.path)), output)
  }

  override fun image_compress(input: String, opts: AnyMap, onProgress: ((progress: Double) -> Unit)?) = Promise.async {
    val image = BitmapFactory.decodeFile(localPath(input)) ?: throw IOException("Cannot decode $input")
    // The scale is the smaller bound ratio, capped at 1 so nothing is enlarged: 2000x1000 within
    // 500x400 gives min(0.25, 0.4) = 0.25, so 500x250. Sizes truncate in toInt.
    val scale = min(1.0, min(opts.number("maxWidth", 1280.0) / image.width, opts.number("maxHeight", 1280.0) / image.height))
    val scaled = Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true)
    onProgress?.invoke(0.5)
    val output = newFile("jpg")
    // quality is a 0 to 1 fraction scaled to JPEG's 0 to 100 range, so the default 0.8 becomes 80.
    output.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, (opts.number("quality", 0.8) * 100).toInt(), it) }
    onProgress?.invoke(1.0)
    uri(output)
  }

  override fun getVideoMetaData(filePathOrURL: String) = Promise.async {
    val path = localPath(filePathOrURL)
    val info = probe(path)
    AnyMap().apply {
      for (key in listOf("width", "height", "duration", "size")) setDouble(key, info.getValue(key).toDouble())
      setString("extension", File(path).extension)
    }
  }

  override fun getImageMetaData(path: String) = Promise.async {
    val file = File(localPath(path))
    val image = bounds(file)
    AnyMap().apply {
      setDouble("width", image.outWidth.toDouble())
      setDouble("height", image.outHeight.toDouble())
      setDouble("size", file.length().toDouble())
      setString("extension", file.extension)
    }
  }

  override fun createVideoThumbnail(filePathOrURL: String, config: AnyMap?) = Promise.async {
    val output = newFile("jpg")
    val thumbnail = result(FFmpegKit.executeWithArguments(arrayOf("-i", localPath(filePathOrURL), "-frames:v", "1", output.path)), output)
    val image = bounds(output)
    VideoThumbnailResult(thumbnail, output.length().toDouble(), "image/jpeg", image.outWidth.toDouble(), image.outHeight.toDouble())
  }

  /** Copies input to output, telling onCopied the bytes copied so far after each block. */
  private fun copy(input: InputStream, output: OutputStream, onCopied: (Long) -> Unit) {
    // onCopied gets the running total, so a 300000-byte stream read in full 64 KiB blocks reports
    // 65536, 131072 and so on, up to 300000.
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return
      output.write(buffer, 0, read)
      copied += read
      onCopied(copied)
    }
  }

  /** Reads the answer to a request with no body once its status is 2xx. */
  private fun <T> request(url: String, method: String, read: (HttpURLConnection) -> T): T {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      // Reading responseCode sends the request; any status outside 2xx, such as 404, rejects
      // before read runs.
      if (connection.responseCode !in 200..299) throw IOException("$method $url answered ${connection.responseCode}")
      return read(connection)
    } finally {
      connection.disconnect()
    }
  }

  override fun download(url: String, opts: AnyMap, onProgress: ((progress: Double) -> Unit)?) = Promise.async {
    request(url, "GET") { connection ->
      val total = connection.contentLengthLong
      val output = newFile(File(connection.url.path).extension)
      // Progress needs a known Content-Length; otherwise total is -1 and nothing is reported.
      connection.inputStream.use { input ->
        output.outputStream().use { copy(input, it) { read -> if (total > 0) onProgress?.invoke(read.toDouble() / total) } }
      }
      uri(output)
    }
  }

  override fun upload(path: String, opts: AnyMap, onProgress: ((written: Double, total: Double) -> Unit)?) = Promise.async {
    val file = File(localPath(path))
    val connection = URL(opts.getString("url")).openConnection() as HttpURLConnection
    val id = opts.text("uploadId")
    // The upload is registered before the transfer, so cancelUpload can disconnect it mid-write.
    id?.let { uploads[it] = connection to file }
    try {
      connection.requestMethod = opts.text("httpMethod") ?: "POST"
      connection.doOutput = true
      val total = file.length()
      // The body streams as it is written instead of being buffered first, so progress follows the
      // bytes handed to the connection.
      connection.setFixedLengthStreamingMode(total)
      file.inputStream().use { input ->
        connection.outputStream.use {
          copy(input, it) { written -> onProgress?.invoke(written.toDouble(), total.toDouble()) }
        }
      }
      val status = connection.responseCode
      val body = if (status < 400) connection.inputStream else connection.errorStream
      AnyMap().apply {
        setDouble("status", status.toDouble())
        setString("body", body?.bufferedReader()?.use { it.readText() }.orEmpty())
      }
    } finally {
      id?.let(uploads::remove)
      connection.disconnect()
    }
  }

  override fun cancelUpload(uploadId: String, deleteFile: Boolean) {
    // remove both claims the entry and shows whether it existed, so unknown ids and repeated
    // cancels return quietly.
    val (connection, file) = uploads.remove(uploadId) ?: return
    connection.disconnect()
    if (deleteFile) file.delete()
  }

  override fun getFileSize(filePathOrURL: String) = Promise.async {
    // The "http" prefix also covers https; a HEAD answer without Content-Length gives "-1".
    if (filePathOrURL.startsWith("http")) request(filePathOrURL, "HEAD") { it.contentLengthLong.toString() }
    else File(localPath(filePathOrURL)).length().toString()
  }

  override fun getRealPath(filePathOrURL: String, type: String?) = Promise.async {
    if (!filePathOrURL.startsWith("content://")) return@async localPath(filePathOrURL)
    val output = newFile(if (type == "image") "jpg" else "mp4")
    val input = context.contentResolver.openInputStream(Uri.parse(filePathOrURL)) ?: throw IOException("Cannot open $filePathOrURL")
    input.use { output.outputStream().use(it::copyTo) }
    output.path
  }

  /**
   * The argument becomes the extension, so "mp4" yields a new <uuid>.mp4 cache path; the file
   * itself is not created.
   */
  override fun generateFilePath(videoName: String) = Promise.async { newFile(videoName).path }

  override fun clearCache(path: String) = Promise.async {
    // An empty path means the whole cache. Only the folder's contents are deleted, never the
    // folder; listFiles is null for a missing path, so nothing happens.
    val folder = if (path.isEmpty()) context.cacheDir else File(localPath(path))
    folder.listFiles()?.forEach { it.deleteRecursively() }
    folder.path
  }

  /** Releases the background task's wake lock and drops its expiration; gives the task's id. */
  @Synchronized
  private fun endBackgroundTask(): String? = backgroundTask?.let { (id, lock) ->
    handler.removeCallbacksAndMessages(id)
    lock.release()
    backgroundTask = null
    id
  }

  override fun activateBackgroundTask(opts: AnyMap, expirationHandler: (() -> Unit)?) = Promise.async {
    val id = UUID.randomUUID().toString()
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HybridCompressor:$id")
    // Ending the old task and installing the new one under one monitor keeps a single lock held; a
    // replaced task's expiration handler is not called.
    synchronized(this) {
      endBackgroundTask()
      lock.acquire()
      backgroundTask = id to lock
    }
    // After timeout milliseconds (ten minutes by default), the task ends on the main looper; the
    // handler runs only if that task was still current.
    handler.postDelayed({ if (endBackgroundTask() == id) expirationHandler?.invoke() }, id, opts.number("timeout", 600000.0).toLong())
    id
  }

  override fun deactivateBackgroundTask(opts: AnyMap) = Promise.async { endBackgroundTask().orEmpty() }
}
