// Stand-in for the host platform: finds a visible frame to own new windows; with none visible, a
// hidden frame made once.
package com.intellij.openapi.wm.ex

import java.awt.Frame
import javax.swing.JFrame

open class WindowManagerEx {
  private val hiddenFrame by lazy { JFrame() }

  fun findVisibleFrame(): JFrame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible } ?: hiddenFrame

  companion object {
    private val instance = WindowManagerEx()
    @JvmStatic fun getInstanceEx(): WindowManagerEx = instance
  }
}
