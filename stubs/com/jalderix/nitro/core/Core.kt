/*
 * Stand-ins for Nitro's core: HybridObject, whose CxxPart binds the native side (never called
 * here), a Promise that settles once and that the host can wait on, and AnyMap.
 */
package com.jalderix.nitro.core

import com.facebook.jni.HybridData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

abstract class HybridObject {
  abstract class CxxPart(kotlinPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }

  protected abstract fun createCxxPart(): CxxPart
}

class Promise<T> {
  private val settled = CountDownLatch(1)
  private var result: T? = null
  private var error: Throwable? = null

  fun resolve(result: T) = settle { this.result = result }

  fun reject(error: Throwable) = settle { this.error = error }

  private fun settle(outcome: () -> Unit) = synchronized(this) {
    if (settled.count > 0) outcome().also { settled.countDown() }
  }

  /** Waits for the outcome: the result, or the rejection thrown. */
  @Suppress("UNCHECKED_CAST")
  fun await(seconds: Long = 120): T {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "Promise still pending" }
    error?.let { throw it }
    return result as T
  }

  companion object {
    /** Runs work off the caller's thread, resolving with its result or rejecting with its error. */
    fun <T> async(work: () -> T) = Promise<T>().apply {
      thread { runCatching(work).fold(this::resolve, this::reject) }
    }
  }
}

class AnyMap {
  private val values = HashMap<String, Any>()

  fun contains(key: String) = key in values
  fun getDouble(key: String) = values[key] as? Double ?: throw NoSuchElementException("No number at $key")
  fun getString(key: String) = values[key] as? String ?: throw NoSuchElementException("No string at $key")
  fun setDouble(key: String, value: Double) = values.set(key, value)
  fun setString(key: String, value: String) = values.set(key, value)

  override fun toString() = values.toString()
}
