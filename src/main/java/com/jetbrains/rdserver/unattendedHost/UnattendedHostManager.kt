package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service

/** Tells whether this IDE runs as an unattended host: headless, driven by a remote controller. */
class UnattendedHostManager {
  val isUnattendedMode: Boolean get() = ApplicationManager.getApplication().isHeadlessEnvironment

  companion object {
    @JvmStatic fun getInstance(): UnattendedHostManager = service()
  }
}
