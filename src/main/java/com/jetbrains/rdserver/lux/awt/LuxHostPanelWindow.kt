/*
 * An undecorated dialog and a plain window, each wrapping a projected component in a
 * LuxContentPaneWrapper and owning the LuxPanelAdapter that shows it; the wrapper reaches that
 * adapter through LuxWindowWithAdapter.
 */
package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JWindow

/** A host window that holds a projected component, with the adapter that shows it on the client. */
interface LuxWindowWithAdapter {
  val adapter: LuxPanelAdapter
}

class LuxHostPanelDialog(
  lifetime: Lifetime, owner: Window, component: Component, realParent: Container?,
  layoutSource: LuxLayoutSource, focusableOnFrontend: Boolean,
) : JDialog(owner), LuxWindowWithAdapter {
  override val adapter: LuxPanelAdapter

  init {
    // Only the dialog needs this, since a JWindow has no decorations of its own.
    isUndecorated = true
    contentPane = LuxContentPaneWrapper(component)
    // Built after the content pane is set, so the component already sits in this window when
    // create receives it.
    adapter = LuxPanelAdapter.create(lifetime, component, this, realParent, layoutSource, focusableOnFrontend)
  }
}

class LuxHostPanelWindow(
  lifetime: Lifetime, owner: Window, component: Component, realParent: Container?,
  layoutSource: LuxLayoutSource, focusableOnFrontend: Boolean,
) : JWindow(owner), LuxWindowWithAdapter {
  override val adapter: LuxPanelAdapter

  init {
    contentPane = LuxContentPaneWrapper(component)
    adapter = LuxPanelAdapter.create(lifetime, component, this, realParent, layoutSource, focusableOnFrontend)
  }
}
