/*
 * Stand-in for React Native's ReactModule annotation.
 */
package com.facebook.react.module.annotations

annotation class ReactModule(val name: String)
