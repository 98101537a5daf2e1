// Stand-in for the host platform: whether the client (frontend) window holds the focus.
package com.intellij.ide.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class WindowFocusFrontendService {
  @Volatile var isFrontendFocused: Boolean = false

  companion object {
    @JvmStatic fun getInstance(): WindowFocusFrontendService = service()
  }
}
