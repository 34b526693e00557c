/*
 * Stand-in for Nitro's NitroModules: the host sets the application context that hybrid objects use.
 */
package com.jalderix.nitro

import android.content.Context

object NitroModules {
  var applicationContext: Context? = null
}
