package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.openapi.components.service

/** How split mode runs; a product may register its own. By default the frontend is started on its own, with its own config directory. */
open class SplitModeCustomization {
  open fun isFrontendStartedFromBackend(): Boolean = false

  companion object {
    @JvmStatic fun getInstance(): SplitModeCustomization = service()
  }
}
