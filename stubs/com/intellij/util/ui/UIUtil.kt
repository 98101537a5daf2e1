// Stand-in for the host platform: UI helpers.
package com.intellij.util.ui

import java.awt.EventQueue

object UIUtil {
  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) = if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeLater(runnable)

  private val fosterParents = java.util.WeakHashMap<java.awt.Window, java.awt.Component>()

  /** Gives a window a parent outside it that its components get data from (null removes it). */
  @JvmStatic fun setFosterParent(window: java.awt.Window, parent: java.awt.Component?) {
    if (parent == null) fosterParents.remove(window) else fosterParents[window] = parent
  }

  @JvmStatic fun getFosterParent(window: java.awt.Window): java.awt.Component? = fosterParents[window]

  /** Marks a component to be treated as showing even when it is not on screen. */
  @JvmStatic fun markAsShowing(component: javax.swing.JComponent, value: Boolean) = component.putClientProperty("UIUtil.markAsShowing", value)
}
