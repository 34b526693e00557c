/*
 * The callback types that HybridCompressorSpec's *_cxx entry points take from native code; each is
 * the Kotlin function type that the matching abstract method expects.
 */
package com.jalderix.nitro.compressor

typealias Func_void_double = (value: Double) -> Unit
typealias Func_void_double_double = (written: Double, total: Double) -> Unit
typealias Func_void = () -> Unit
