// Stand-in for the host platform: popups whose showing time is measured (the stand-in host
// measures none).
package com.intellij.openapi.actionSystem.impl

import java.awt.Window

object PopupShowingTimeTracker {
  @JvmStatic fun isTrackedPopupWindow(window: Window): Boolean = false
}
