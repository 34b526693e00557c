/*
 * Checks trimVideo through Host under Robolectric. A range cut from a four-second clip in the
 * cache directory must come back as a shorter file in that same directory. A missing input must
 * reject with TRIM_ERROR and a message that names the path.
 */
package ru.lanvifen.appseller

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTrimModuleTest {
    private val host = Host()

    private fun duration(file: File) = ffprobe(file, "format=duration").single().toDouble()

    @Test
    fun trimVideoCopiesTheRangeIntoTheCache() {
        val clip = makeClip(host.application.cacheDir, seconds = 4)
        val result = host.call { host.trim.trimVideo("file://${clip.path}", 1.0, 2.5, it) }
        val trimmed = file(result.value)
        assertEquals(host.application.cacheDir, trimmed.parentFile)
        // The expected length is 2.5 − 1.0 = 1.5 seconds, and the tolerance accepts anything from
        // 1.0 to 2.0.
        assertEquals(1.5, duration(trimmed), 0.5)
        assertTrue(duration(trimmed) < duration(clip))
    }

    @Test
    fun trimVideoRejectsWithFfmpegOutputWhenFfmpegFails() {
        val result = host.call { host.trim.trimVideo("/no/such/clip.mp4", 0.0, 1.0, it) }
        assertEquals("TRIM_ERROR", result.code)
        assertTrue(result.message!!, "/no/such/clip.mp4" in result.message!!)
    }
}
