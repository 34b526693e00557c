/*
 * Runs each HybridCompressor operation under Robolectric against real FFmpeg output and a local
 * FileServer in the cache's server folder, checking results with ffprobe. Methods taking callbacks
 * are reached through cxx, the rest directly. Each test gets its own Host, compressor and random
 * 300,000-byte payload, and the server is closed after each test.
 */
package com.jalderix.nitro.compressor

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.jalderix.nitro.core.AnyMap
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ru.lanvifen.appseller.Host
import ru.lanvifen.appseller.cxx
import ru.lanvifen.appseller.ffprobe
import ru.lanvifen.appseller.file
import ru.lanvifen.appseller.makeClip
import ru.lanvifen.appseller.server.FileServer

/**
 * Strings become string entries, and any other value must be a Number stored as a double, so
 * options("maxSize" to 320) sets 320.0.
 */
private fun options(vararg entries: Pair<String, Any>) = AnyMap().apply {
  for ((key, value) in entries) if (value is String) setString(key, value) else setDouble(key, (value as Number).toDouble())
}

@RunWith(RobolectricTestRunner::class)
class HybridCompressorTest {
  private val host = Host()
  private val compressor = host.compressor
  private val cache = host.application.cacheDir
  /**
   * FileServer serves from this folder and writes uploads into it; it lies inside the cache, so
   * clearing the whole cache empties it too.
   */
  private val root = File(cache, "server").apply { mkdirs() }
  private val server = FileServer(root)
  private val bytes = Random.nextBytes(300_000)

  @After
  fun stopServer() = server.close()

  /**
   * Writes a blank PNG of the given size, always to the same cache file, replacing the previous
   * one.
   */
  private fun image(width: Int, height: Int) = File(cache, "image.png").apply {
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  @Test
  fun compressReencodesWithinMaxSizeAndReportsProgressAndSize() {
    val clip = makeClip(cache, bitrate = "3M")
    val progress = ArrayList<Double>()
    val sizes = ArrayList<Double>()
    // A 640x360 source capped at 320 should come out 320x180 as H.264 with AAC audio; the low
    // bitrate makes it smaller than the 3M source.
    val config = options("maxSize" to 320, "bitrate" to 200_000)
    val output = file(compressor.cxx("compress", "file://${clip.path}", config, { it: Double -> progress += it }, { it: Double -> sizes += it }).await())
    assertTrue(output.length() < clip.length())
    assertEquals(listOf("h264,320,180", "aac"), ffprobe(output, "stream=codec_name,width,height"))
    // Progress must never decrease and must end at exactly 1.0; the last size report may trail the
    // final file by up to 2 KiB.
    assertEquals(progress.sorted(), progress)
    assertEquals(1.0, progress.last(), 0.0)
    assertEquals(output.length().toDouble(), sizes.last(), 2048.0)
  }

  @Test
  fun compressNeverUpscales() {
    // Passes a plain path, which localPath leaves unchanged; take(1) keeps the video stream's
    // line.
    val output = file(compressor.cxx("compress", makeClip(cache, size = "160x240").path, AnyMap(), null, null).await())
    assertEquals(listOf("160,240"), ffprobe(output, "stream=width,height").take(1))
  }

  @Test
  fun cancelCompressionRejectsItsCompress() {
    val clip = makeClip(cache, seconds = 10)
    // The first progress report cancels the job; ten seconds of video give FFmpeg time to report
    // before it could finish.
    val compressing = compressor.cxx("compress", clip.path, options("compressionId" to "job"), { _: Double -> compressor.cancelCompression("job") }, null)
    assertThrows(CancellationException::class.java) { compressing.await() }
  }

  @Test
  fun compressAudioWritesAacM4a() {
    val output = file(compressor.compress_audio(makeClip(cache).path, options("bitrate" to 32_000)).await())
    assertEquals("m4a", output.extension)
    assertEquals(listOf("aac"), ffprobe(output, "stream=codec_name"))
  }

  @Test
  fun imageCompressFitsTheBoundsAsJpeg() {
    val progress = ArrayList<Double>()
    // 2000x1000 within 500x400 scales by 0.25 to 500x250; ffprobe names the JPEG codec mjpeg.
    val output = compressor.cxx("image_compress", image(2000, 1000).path, options("maxWidth" to 500, "maxHeight" to 400), { it: Double -> progress += it }).await()
    assertEquals(listOf("mjpeg,500,250"), ffprobe(file(output), "stream=codec_name,width,height"))
    assertEquals(1.0, progress.last(), 0.0)
  }

  @Test
  fun metadataOfAVideoAndAnImage() {
    val clip = makeClip(cache)
    val video = compressor.getVideoMetaData("file://${clip.path}").await()
    assertEquals(listOf(640.0, 360.0, clip.length().toDouble(), "mp4"),
      listOf(video.getDouble("width"), video.getDouble("height"), video.getDouble("size"), video.getString("extension")))
    // Duration is compared within 0.1 s because the container's duration need not be exactly two
    // seconds.
    assertEquals(2.0, video.getDouble("duration"), 0.1)
    val png = image(300, 200)
    val image = compressor.getImageMetaData(png.path).await()
    assertEquals(listOf(300.0, 200.0, png.length().toDouble(), "png"),
      listOf(image.getDouble("width"), image.getDouble("height"), image.getDouble("size"), image.getString("extension")))
  }

  @Test
  fun createVideoThumbnailDescribesItsJpeg() {
    val thumbnail = compressor.createVideoThumbnail(makeClip(cache).path, null).await()
    assertEquals(listOf("mjpeg,640,360"), ffprobe(file(thumbnail.path), "stream=codec_name,width,height"))
    assertEquals(VideoThumbnailResult(thumbnail.path, file(thumbnail.path).length().toDouble(), "image/jpeg", 640.0, 360.0), thumbnail)
  }

  @Test
  fun missingInputsReject() {
    // The three rejections come from ffprobe in compress, a null bitmap in image_compress and
    // FFmpeg's failure in createVideoThumbnail.
    assertThrows(IOException::class.java) { compressor.cxx("compress", "/no/such.mp4", AnyMap(), null, null).await() }
    assertThrows(IOException::class.java) { compressor.cxx("image_compress", "/no/such.png", AnyMap(), null).await() }
    assertThrows(IOException::class.java) { compressor.createVideoThumbnail("/no/such.mp4", null).await() }
  }

  @Test
  fun downloadFetchesTheFileWithProgress() {
    File(root, "remote.bin").writeBytes(bytes)
    val progress = ArrayList<Double>()
    val downloaded = compressor.cxx("download", "${server.url}/remote.bin", AnyMap(), { it: Double -> progress += it }).await()
    assertArrayEquals(bytes, file(downloaded).readBytes())
    assertEquals(cache, file(downloaded).parentFile)
    assertEquals(1.0, progress.last(), 0.0)
    // A missing remote file must reject with IOException through the non-2xx check.
    assertThrows(IOException::class.java) { compressor.cxx("download", "${server.url}/missing.bin", AnyMap(), null).await() }
  }

  @Test
  fun uploadSendsTheFileAndResolvesTheAnswer() {
    val source = File(cache, "upload.bin").apply { writeBytes(bytes) }
    val written = ArrayList<Pair<Double, Double>>()
    val opts = options("url" to "${server.url}/uploaded.bin", "httpMethod" to "PUT")
    val result = compressor.cxx("upload", source.path, opts, { done: Double, total: Double -> written += done to total }).await() as AnyMap
    // The server's answer body is expected to be the byte count it received, here "300000".
    assertEquals(200.0 to "${bytes.size}", result.getDouble("status") to result.getString("body"))
    assertArrayEquals(bytes, File(root, "uploaded.bin").readBytes())
    // The last report pairs written and total bytes, both 300000.
    assertEquals(bytes.size.toDouble() to bytes.size.toDouble(), written.last())
    // Without "url", the upload rejects before any connection opens.
    assertThrows(NoSuchElementException::class.java) { compressor.cxx("upload", source.path, AnyMap(), null).await() }
  }

  @Test
  fun cancelUploadRejectsItAndDeletesTheFile() {
    val source = File(cache, "upload.bin").apply { writeBytes(bytes) }
    val opts = options("url" to "${server.url}/uploaded.bin", "uploadId" to "up")
    // The first progress report cancels with deleteFile true; any exception type is accepted,
    // since the disconnect can fail either the write or the response read.
    val uploading = compressor.cxx("upload", source.path, opts, { _: Double, _: Double -> compressor.cancelUpload("up", true) })
    assertThrows(Exception::class.java) { uploading.await() }
    assertFalse(source.exists())
  }

  @Test
  fun getFileSizeOfAFileAndAUrl() {
    File(root, "remote.bin").writeBytes(bytes)
    assertEquals("${bytes.size}", compressor.getFileSize("file://${root.path}/remote.bin").await())
    assertEquals("${bytes.size}", compressor.getFileSize("${server.url}/remote.bin").await())
  }

  @Test
  fun getRealPathCopiesContentAndUnwrapsFileUris() {
    val uri = Uri.parse("content://media/external/images/1")
    shadowOf(host.application.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val copy = File(compressor.getRealPath(uri.toString(), "image").await())
    assertEquals(cache to "jpg", copy.parentFile to copy.extension)
    assertArrayEquals(bytes, copy.readBytes())
    assertEquals("/sdcard/clip.mp4", compressor.getRealPath("file:///sdcard/clip.mp4", "video").await())
  }

  @Test
  fun generateFilePathGivesNewCachePaths() {
    val first = File(compressor.generateFilePath("mp4").await())
    val second = File(compressor.generateFilePath("mp4").await())
    assertNotEquals(first, second)
    assertEquals(listOf(cache, cache, "mp4"), listOf(first.parentFile, second.parentFile, first.extension))
    // Only paths are generated; nothing is written.
    assertFalse(first.exists())
  }

  @Test
  fun clearCacheEmptiesTheCacheOrTheGivenFolder() {
    File(root, "a.bin").writeBytes(bytes)
    assertEquals(root.path, compressor.clearCache(root.path).await())
    // The folder itself survives; only its contents go.
    assertTrue(root.exists() && root.list()!!.isEmpty())
    File(cache, "b.bin").writeBytes(bytes)
    // An empty path clears the whole cache, the server folder included.
    assertEquals(cache.path, compressor.clearCache("").await())
    assertTrue(cache.list()!!.isEmpty())
  }

  @Test
  fun backgroundTaskHoldsAWakeLockUntilDeactivatedOrExpired() {
    val id = compressor.activateBackgroundTask(AnyMap(), null).await()
    val lock = ShadowPowerManager.getLatestWakeLock()!!
    assertTrue(lock.isHeld)
    assertEquals(id, compressor.deactivateBackgroundTask(AnyMap()).await())
    assertFalse(lock.isHeld)

    var expired = false
    compressor.activateBackgroundTask(options("timeout" to 1000), { expired = true }).await()
    val expiring = ShadowPowerManager.getLatestWakeLock()!!
    // Robolectric runs delayed main-looper messages only when idled: at 999 ms the 1000 ms
    // expiration is still pending, and one more millisecond fires it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
    assertTrue(expiring.isHeld)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertTrue(expired)
    assertFalse(expiring.isHeld)
  }
}
