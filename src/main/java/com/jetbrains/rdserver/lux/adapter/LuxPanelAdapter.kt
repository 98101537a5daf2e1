/*
 * Mirrors a Swing panel's sizes into an LxPanel model and applies sizes received back onto the
 * panel's window content. Instances are built only through the companion's create, which records
 * the panel's parent hierarchy, creation stack and initial preferred, minimum and maximum sizes in
 * the model. Size reads and writes on the window run later on the Swing event thread through
 * invokeLater. The window is expected to be a RootPaneContainer whose content pane is a
 * LuxContentPaneWrapper; key-event catching and incoming sizes go through that wrapper when it is
 * present.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.diagnostic.traceThrowable
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPanelInfo
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.lux.awt.LuxContentPaneWrapper
import com.jetbrains.rdserver.lux.util.collectHierarchy
import com.jetbrains.rdserver.lux.util.getCreationStack
import com.jetbrains.rdserver.lux.util.RenderingContext

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

class LuxPanelAdapter private constructor(
  lifetime: Lifetime,
  panelModel: LxPanel,
  window: Window,
) : LuxComponentAdapter(lifetime, panelModel, window) {

  /**
   * Writes the size to the model at once on the calling thread, without checking whether it
   * differs from the current value.
   */
  fun setMinimumSize(size: Dimension) {
    model.minimumSize.set(size.toLx())
    logger.trace { "Set minimumSize. Old value: ${model.minimumSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}" }
    paranoidLogger.traceThrowable { Throwable() }
  }

  fun setMaximumSize(size: Dimension) {
    model.maximumSize.set(size.toLx())
    logger.trace { "Set maximumSize. Old value: ${model.maximumSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}" }
    paranoidLogger.traceThrowable { Throwable() }
  }

  fun setPreferredSize(size: Dimension) {
    model.preferredSize.set(size.toLx())
    logger.trace { "Set preferredSize. Old value: ${model.preferredSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}" }
    paranoidLogger.traceThrowable { Throwable() }
  }

  /**
   * Runs later on the event thread. An explicit initialSize takes priority over the wrapper's
   * preferred size. The compared value is the model's size, but the value written is
   * preferredSize.
   */
  override fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    SwingUtilities.invokeLater {
      val wrapper = getContent() ?: return@invokeLater
      val size = model.size.valueOrNull
      val sizeFromWindow = initialSize ?: wrapper.preferredSize

      // A 0x0 size is skipped, but 0x150 passes because only one dimension has to be positive.
      val windowHasStableSize = sizeFromWindow.width > 0 || sizeFromWindow.height > 0
      if (!windowHasStableSize) return@invokeLater

      // Only send the size when the model has none yet or it differs.
      val sizeChanged = (size == null || (size.width != sizeFromWindow.width || size.height != sizeFromWindow.height))
      // For example, a model size of 300x200 and a window size of 300x250 differ in height, so
      // preferredSize becomes 300x250.
      if (sizeChanged) {
        logger.trace { "Set preferredSize. Old value: ${model.preferredSize.valueOrNull}. New value: ${sizeFromWindow.toLx()}. Node: ${model.location}" }
        paranoidLogger.traceThrowable { Throwable() }
        model.preferredSize.set(sizeFromWindow.toLx())
      }
    }
  }

  /**
   * Deferred to the event thread. Once the lifetime has ended by then, the size is dropped.
   */
  override fun receiveSize(
    width: Int,
    height: Int,
  ) {
    SwingUtilities.invokeLater {
      if (lifetime.isNotAlive) return@invokeLater

      // Lets the base class record the size first; the wrapper is then resized to match.
      super.receiveSize(width, height)

      val wrapper = getContent() ?: return@invokeLater
      wrapper.size = Dimension(width, height)
    }
  }

  /**
   * Logs an error and returns null when the content pane is not the wrapper.
   */
  private fun getContent(): LuxContentPaneWrapper? {
    // Requires the window to implement RootPaneContainer; otherwise the cast throws.
    val contentPane = (window as RootPaneContainer).contentPane
    return contentPane as? LuxContentPaneWrapper ?: run {
      logger.error("Expected LuxContentPaneWrapper, got $contentPane")
      return null
    }
  }

  /**
   * Falls back to the base behaviour when no wrapper is found.
   */
  override fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    val delegate = getContent()
    return if (delegate != null) {
      delegate.runWithKeyEventCatching(action)
    } else {
      super.runWithKeyEventCatching(action)
    }
  }

  /**
   * Runs synchronously on the calling thread.
   */
  fun preConfigure(context: RenderingContext) {
    logger.trace { "Pre-configuring component with $context" }
    // Calls the base receiveSize directly, so the override's deferral and wrapper resize are
    // skipped.
    super.receiveSize(context.width, context.height)
    // The graphics configuration is set before the window is made visible.
    graphicsConfiguration = context.graphicsConfiguration
    window.isVisible = true
  }

  companion object {
    /**
     * The only way to build the adapter, since the constructor is private.
     */
    fun create(
      lifetime: Lifetime,
      panel: Component,
      window: Window,
      realParent: Container?,
      layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
      focusableOnFrontend: Boolean = true,
    ): LuxPanelAdapter {
      // Location comes from realParent, not from the panel itself.
      val hierarchy = collectHierarchy(realParent)
      val creationStackTrace = (panel as? JComponent).getCreationStack()

      val panelModel = LxPanel(
        layoutSource = layoutSource,
        focusableOnFrontend = focusableOnFrontend,
        luxPanelInfo = LxPanelInfo(
          location = hierarchy,
          creationStackTrace = creationStackTrace,
          displayName = panel.javaClass.simpleName
        )
      )

      // Initial sizes for the model; failures are logged, not thrown.
      runCatching {
        // The three sizes are set in order, so a failure leaves the later ones unset in the model.
        panelModel.preferredSize.set(panel.preferredSize.toLx())
        panelModel.minimumSize.set(panel.minimumSize.toLx())
        panelModel.maximumSize.set(panel.maximumSize.toLx())
      }.getOrLogException(Logger.getInstance(Companion::class.java))

      val luxComponentAdapter = LuxPanelAdapter(lifetime, panelModel, window)
      luxComponentAdapter.logger.trace { "Initial values. preferredSize: ${panel.preferredSize.toLx()}, minimumSize: ${panel.minimumSize.toLx()}, maximumSize: ${panel.maximumSize.toLx()}, " }
      luxComponentAdapter.paranoidLogger.traceThrowable { Throwable() }

      return luxComponentAdapter
    }
  }
}
