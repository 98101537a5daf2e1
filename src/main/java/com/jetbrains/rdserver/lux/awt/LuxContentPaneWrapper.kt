package com.jetbrains.rdserver.lux.awt

import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * The content pane of a host window: holds the projected component, reports its sizes to the
 * window's adapter when it lays out, and sees key events it leaves unhandled.
 */
class LuxContentPaneWrapper(private val component: Component) : JPanel(BorderLayout()) {
  private var catching = false
  private var caught = false

  init {
    add(component, BorderLayout.CENTER)
  }

  override fun doLayout() {
    super.doLayout()
    val adapter = (SwingUtilities.getWindowAncestor(this) as? LuxWindowWithAdapter)?.adapter ?: return
    if (component.parent !== this) return
    adapter.setPreferredSize(component.preferredSize)
    adapter.setMinimumSize(component.minimumSize)
    adapter.setMaximumSize(component.maximumSize)
  }

  /** Runs [action]; true when a key event dispatched meanwhile reached this pane unhandled. */
  fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    catching = true
    caught = false
    try {
      action()
    }
    finally {
      catching = false
    }
    return caught
  }

  override fun processKeyBinding(ks: KeyStroke?, e: KeyEvent, condition: Int, pressed: Boolean): Boolean {
    val processed = super.processKeyBinding(ks, e, condition, pressed)
    if (catching && !processed && !e.isConsumed && condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) caught = true
    return processed
  }
}
