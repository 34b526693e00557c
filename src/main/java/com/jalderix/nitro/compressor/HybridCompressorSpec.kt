/*
 * Declares the Kotlin side of the Compressor hybrid object, an abstract class whose subclasses
 * provide compression, transfer, metadata, thumbnail, cache and background-task operations, most
 * returning a Promise. Native code reaches the callback-taking operations through the private
 * *_cxx methods, which pass their arguments unchanged to the matching abstract Kotlin methods. It
 * reaches the other operations directly through their kept abstract declarations. The Func_void_*
 * callback objects are passed where Kotlin function types are expected, so they are usable as
 * those functions. createCxxPart gives each instance a CxxPart, whose external initHybrid builds
 * the native HybridData.
 */
package com.jalderix.nitro.compressor

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.core.AnyMap
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import com.facebook.proguard.annotations.DoNotStrip

/**
 * A Kotlin class representing the Compressor HybridObject.
 * Implement this abstract class to create Kotlin-derived implementations of the HybridObject.
 *
 * #### Implementing this class
 * - Implement this class in Kotlin.
 * - Default constructors are inherited from  [HybridObject].
 */
@Keep
@DoNotStrip
abstract class HybridCompressorSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridCompressorSpec"
  }

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  protected open class CxxPart(kotlinPart: HybridCompressorSpec): HybridObject.CxxPart(kotlinPart) {
      /**
       * Implemented natively; each Kotlin instance gets its own CxxPart through createCxxPart
       * below.
       */
      override external fun initHybrid(): HybridData
  }

  // Entry points called from native code; callbacks are passed through unchanged
  @Keep
  @DoNotStrip
  private fun download_cxx(url: String, opts: AnyMap, onProgress: Func_void_double? ): Promise<String> {
    // onProgress may be null, so implementations must handle a download with no progress listener.
    return download(url,opts,onProgress)
  }

  @Keep
  @DoNotStrip
  private fun upload_cxx(path: String, opts: AnyMap, onProgress: Func_void_double_double? ): Promise<AnyMap> {
    // Upload progress carries two values, bytes written and total, rather than a single fraction.
    return upload(path,opts,onProgress)
  }

  @Keep
  @DoNotStrip
  private fun compress_cxx(input: String, config: AnyMap, onProgress: Func_void_double? , onLog: Func_void_double? ): Promise<String> {
    // Either callback may be null independently.
    return compress(input,config,onProgress,onLog)
  }

  @Keep
  @DoNotStrip
  private fun image_compress_cxx(input: String, opts: AnyMap, onProgress: Func_void_double? ): Promise<String> {
    return image_compress(input,opts,onProgress)
  }

  @Keep
  @DoNotStrip
  private fun activateBackgroundTask_cxx(opts: AnyMap, expirationHandler: Func_void? ): Promise<String> {
    // The expiration handler is optional and is forwarded as is.
    return activateBackgroundTask(opts,expirationHandler)
  }

  /**
   * Returns nothing, so a caller gets no completion or failure signal for the cancel.
   */
  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun cancelCompression(compressionId: String)

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun cancelUpload(uploadId: String, deleteFile: Boolean)

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun clearCache(path: String): Promise<String>

  abstract fun download(url: String, opts: AnyMap, onProgress: ((progress: Double) -> Unit)? ): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun generateFilePath(videoName: String): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun getFileSize(filePathOrURL: String): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun getRealPath(filePathOrURL: String, type: String?): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun getVideoMetaData(filePathOrURL: String): Promise<AnyMap>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun getImageMetaData(path: String): Promise<AnyMap>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun compress_audio(input: String, config: AnyMap): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun createVideoThumbnail(filePathOrURL: String, config: AnyMap?): Promise<VideoThumbnailResult>

  abstract fun upload(path: String, opts: AnyMap, onProgress: ((written: Double, total: Double) -> Unit)? ): Promise<AnyMap>

  abstract fun compress(input: String, config: AnyMap, onProgress: ((progress: Double) -> Unit)? , onLog: ((value: Double) -> Unit)? ): Promise<String>

  abstract fun image_compress(input: String, opts: AnyMap, onProgress: ((progress: Double) -> Unit)? ): Promise<String>

  @Keep
  @DoNotStrip
  @Suppress("UNUSED_PARAMETER", "PropertyName")
  abstract fun deactivateBackgroundTask(opts: AnyMap): Promise<String>

  abstract fun activateBackgroundTask(opts: AnyMap, expirationHandler: (() -> Unit)? ): Promise<String>

  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  override fun toString(): String {
    // Returns a fixed label regardless of instance state.
    return "[HybridObject Compressor]"
  }
}
