// Stand-in for the host's runtime: its window accessor, which knows the parent component of a
// heavyweight popup window (a stock JDK records none).
package com.intellij.ui

import java.awt.Component
import java.awt.Window

object AWTAccessor {
  class WindowAccessor {
    fun getPopupParent(window: Window): Component? = null
  }

  private val windowAccessor = WindowAccessor()

  @JvmStatic fun getWindowAccessor(): WindowAccessor? = windowAccessor
}
