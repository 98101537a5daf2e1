// Stand-in for the host's runtime: its window accessor, which knows the parent component of a
// heavyweight popup window (a stock JDK has no such accessor). Parents are set by who shows such popups.
package com.intellij.ui

import java.awt.Component
import java.awt.Window
import java.util.WeakHashMap

object AWTAccessor {
  class WindowAccessor {
    val popupParents = WeakHashMap<Window, Component>()

    fun getPopupParent(window: Window): Component? = popupParents[window]
  }

  private val windowAccessor = WindowAccessor()

  @JvmStatic fun getWindowAccessor(): WindowAccessor? = windowAccessor
}
