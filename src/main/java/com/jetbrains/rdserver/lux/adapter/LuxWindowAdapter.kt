/*
 * Builds an LxWindow model describing an AWT window and keeps the model's minimum size and
 * focusable state in sync with the window. The companion's create fills the model from the
 * window's owner, type, popup traits and creation stack. It then returns a dialog, frame or plain
 * window adapter depending on the window's class. Construction pushes the current minimum size and
 * focusable state once, and later changes are pushed only when the update methods are called
 * again.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.actionSystem.impl.PopupShowingTimeTracker
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.diagnostic.traceThrowable
import com.intellij.ui.wayland.isUnconstrainedPopupPositioning
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.LxWindowInfo
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.getCreationStack

import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer

import com.intellij.ui.AWTAccessor

open class LuxWindowAdapter protected constructor(
  lifetime: Lifetime,
  private val windowModel: LxWindow,
  window: Window,
) : LuxComponentAdapter(lifetime, windowModel, window) {

  /**
   * Runs after the base constructor, so the model holds the window's current values from the
   * start.
   */
  init {
    updateMinimumSize()
    updateFocusableWindowState()
  }

  /**
   * Reads window.minimumSize at call time; callers must invoke this again after the window's
   * minimum size changes.
   */
  fun updateMinimumSize() {
    val minimumSize = window.minimumSize.toLx()
    logger.trace { "Set minimumSize. Old value: ${model.minimumSize.valueOrNull}. New value: $minimumSize. Node: ${model.location}" }
    paranoidLogger.traceThrowable { Throwable() }
    windowModel.minimumSize.set(minimumSize)
  }

  fun updateFocusableWindowState() {
    windowModel.focusableWindowState.set(window.focusableWindowState)
  }

  companion object {
    /**
     * Takes its lifetime from LuxHostService rather than from the caller.
     */
    fun create(window: Window): LuxWindowAdapter {
      // The owner is resolved through the host service into a reference the model can hold.
      val owner = LuxHostService.getInstance().wrapWindowToLxRef(window.owner)

      val content = (window as? RootPaneContainer)?.contentPane
      // Stays null-tolerant: a non-Swing window or non-JComponent content passes null.
      val creationStackTrace = (content as? JComponent).getCreationStack()

      val windowInfo = LxWindowInfo(
        creationStackTrace = creationStackTrace,
        displayName = window.javaClass.simpleName
      )

      val windowModel = LxWindow(
        owner = owner,
        measureShowingTime = PopupShowingTimeTracker.isTrackedPopupWindow(window),
        isPopup = window.type == Window.Type.POPUP,
        isHeavyweightPopup = AWTAccessor.getWindowAccessor()!!.getPopupParent(window) != null,
        isUnconstrainedWaylandPopup = window.isUnconstrainedPopupPositioning(),
        layoutSource = LuxLayoutSource.Backend,
        focusableOnFrontend = true,
        luxWindowInfo = windowInfo,
      )

      val lifetime = LuxHostService.getInstance().lifetime
      // Dialog is checked before Frame, and any other window falls back to the base adapter.
      return when (window) {
        is Dialog -> LuxDialogAdapter(lifetime, windowModel, window)
        is Frame -> LuxFrameAdapter(lifetime, windowModel, window)
        else -> LuxWindowAdapter(lifetime, windowModel, window)
      }
    }
  }
}
