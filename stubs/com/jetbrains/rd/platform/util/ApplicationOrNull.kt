// Stand-in for the protocol library: the application, or null before it starts.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val applicationOrNull: Application? get() = runCatching { ApplicationManager.getApplication() }.getOrNull()
