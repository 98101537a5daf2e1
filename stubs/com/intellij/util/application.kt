// Stand-in for the host platform: the running application as a top-level value.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

@JvmName("getApplicationInstance")
fun getApplication(): Application = ApplicationManager.getApplication()

fun java.net.URI.withPort(port: Int): java.net.URI = java.net.URI(scheme, userInfo, host, port, path, query, fragment)
