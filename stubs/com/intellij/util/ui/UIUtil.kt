// Stand-in for the host platform: UI helpers.
package com.intellij.util.ui

import java.awt.EventQueue

object UIUtil {
  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) = if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeLater(runnable)
}
