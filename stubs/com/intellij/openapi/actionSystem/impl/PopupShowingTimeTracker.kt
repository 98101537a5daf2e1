// Stand-in for the host platform: popups whose showing time is measured.
package com.intellij.openapi.actionSystem.impl

import com.intellij.util.containers.ContainerUtil
import java.awt.Window

object PopupShowingTimeTracker {
  val trackedPopupWindows: MutableSet<Window> = ContainerUtil.createWeakSet()

  @JvmStatic fun isTrackedPopupWindow(window: Window): Boolean = window in trackedPopupWindows
}
