/*
 * Holds the outcome of a video thumbnail request: file path, size, MIME type and pixel dimensions,
 * with all numbers carried as Double. Native code builds instances through the static fromCpp
 * factory, and equality and hashing both cover all five fields.
 */
package com.jalderix.nitro.compressor

import androidx.annotation.Keep
import java.util.Objects
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
data class VideoThumbnailResult(
  @Keep
  @DoNotStrip
  val path: String,
  @Keep
  @DoNotStrip
  val size: Double,
  @Keep
  @DoNotStrip
  val mime: String,
  @Keep
  @DoNotStrip
  val width: Double,
  @Keep
  @DoNotStrip
  val height: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VideoThumbnailResult) return false
    // For boxed Doubles deepEquals falls back to Double.equals, so two NaN sizes compare equal
    // while 0.0 and -0.0 differ.
    return Objects.deepEquals(path, other.path) &&
      Objects.deepEquals(size, other.size) &&
      Objects.deepEquals(mime, other.mime) &&
      Objects.deepEquals(width, other.width) &&
      Objects.deepEquals(height, other.height)
  }

  override fun hashCode(): Int {
    // Hashes the same five fields that equals compares, so equal results share a hash code.
    return arrayOf<Any?>(path, size, mime, width, height).contentDeepHashCode()
  }

  companion object {
    // Called from native code to construct the result
    @Keep
    @DoNotStrip
    @JvmStatic
    private fun fromCpp(
      path: String,
      size: Double,
      mime: String,
      width: Double,
      height: Double
    ): VideoThumbnailResult {
      return VideoThumbnailResult(
        path,
        size,
        mime,
        width,
        height
      )
    }
  }
}
