/*
 * Projects Swing components to a remote frontend by hosting each one in its own dialog or window,
 * whose adapter this service tracks by numeric id and by window. luxifyComponent takes a component
 * out of its parent, leaves a placeholder in its place, builds the host window and binds the
 * host's adapter to the controller connection. If no controller is attached yet, attachConnection
 * later binds every registered adapter. UI-settings and look-and-feel changes refresh the
 * component trees of live adapters. Cleanup is tied to lifetimes: ending one disposes the host
 * window and restores the original hierarchy.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.idea.AppMode
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.application
import com.intellij.util.IJSwingUtilities
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.util.RenderingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.RootPaneContainer
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

@Service
@Suppress("DEPRECATION")
class LuxHostService : LifetimedService() {
  companion object {
    @JvmStatic
    fun getInstance(): LuxHostService {
      return service()
    }
  }

  private val logger = Logger.getInstance(LuxHostService::class.java)
  private val paranoidLogger = Logger.getInstance("paranoid#" + LuxHostService::class.java.name)

  /**
   * The subscriptions made in init and the image-removal coroutines live as long as this lifetime.
   */
  val lifetime: Lifetime
    get() = this.serviceLifetime

  /**
   * Nothing shown here resets this flag, so every later call to showWelcomeFrameIfPostponed asks
   * to show the welcome frame again.
   */
  private var welcomeFramePostponed = false

  fun postponeWelcomeFrameShowing() {
    if (logger.isTraceEnabled) logger.trace("Postpone welcome frame")
    welcomeFramePostponed = true
  }

  fun showWelcomeFrameIfPostponed() {
    if (welcomeFramePostponed) {
      if (logger.isTraceEnabled) logger.trace("Show postponed welcome frame")
      WelcomeFrame.showIfNoProjectOpened()
    }
  }

  /**
   * Ids start at 0 and grow by one on each register call, so an id is not handed out twice, even
   * after its adapter is gone.
   */
  private var componentCounter = 0

  /**
   * Each entry is tied to the lifetime passed to register through addUnique.
   */
  private val adapters = HashMap<Int, LuxComponentAdapter>()
  private val windowToAdapter = HashMap<Window?, LuxComponentAdapter>()

  /**
   * When items leave the cache, their keys are forwarded to the controller so it can drop the
   * matching images.
   */
  val imageCache = LuxImageCache.Backend()

  // Windows that must not be bound to the controller (see doNotLuxifyWindow)
  private val ignoredWindows: MutableSet<Window> = ContainerUtil.createWeakSet()

  init {
    if (AppMode.isRemoteDevHost()) {
      // Always install our own font layout service on the remote dev host
      FontLayoutService.setInstanceInternal(LuxFontLayoutService(FontLayoutService.getInstance()))

      // Re-create the editors so they pick up the substituted font layout service
      EditorFactory.getInstance().let { application.invokeLater({ it.refreshAllEditors() }, ModalityState.any()) }
    }

    if (logger.isTraceEnabled) logger.trace("INIT")
    // UI-settings and look-and-feel changes both lead to the same component-tree refresh.
    subscribe(ApplicationManager.getApplication().messageBus, lifetime, UISettingsListener.TOPIC, UISettingsListener { updateUIForLuxComponents() })
    subscribe(ApplicationManager.getApplication().messageBus, lifetime, LafManagerListener.TOPIC, LafManagerListener { updateUIForLuxComponents() })
    imageCache.onItemsRemoved { keys ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        LuxHostConnection.getControllerInstance()?.removeImages(keys)
      }
    }
  }

  internal fun attachConnection(connection: LuxHostConnection) {
    // Only a controller connection is accepted; any other connection is logged as an error and no
    // adapters are bound.
    if (!connection.isControllerConnection) {
      logger.error("Lux can not work only with single controller connection")
      return
    }

    showWelcomeFrameIfPostponed()

    if (logger.isTraceEnabled) logger.trace("Attaching connection $connection")

    // Binds adapters that were registered before the controller arrived, since bindIfPossible
    // skipped them at that time.
    for (adapter in adapters.values) {
      bindIfPossible(adapter)
    }
  }

  private fun updateUIForLuxComponents() {
    val connection = LuxHostConnection.getControllerInstance()
    if (connection == null) {
      if (logger.isTraceEnabled) logger.trace("No controller, skipping update component tree")
      return
    }

    if (logger.isTraceEnabled) logger.trace("Update UI for LUX")
    // The tree update runs under the controller's client id, so it happens in that client's
    // context, not the local one.
    ClientId.withExplicitClientId(connection.session.clientId) {
      // Iterate over a copy, the collection may change during the update
      for (adapter in adapters.values.toList()) { // dialogs, panels etc, not only windows
        // Entries are checked for a live lifetime before their tree is updated.
        if (adapter.lifetime.isAlive) IJSwingUtilities.updateComponentTreeUI(adapter.window)
      }
    }
  }

  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    // Main IDE frames are never bound, nor windows passed to doNotLuxifyWindow; the weak set drops
    // a window once it is garbage-collected.
    return adapter.window.let { it !is IdeFrameImpl && it !in ignoredWindows }
  }

  fun doNotLuxifyWindow(window: Window) {
    if (logger.isTraceEnabled) logger.trace("Forbid luxifying for window $window")
    ignoredWindows.add(window)
  }

  fun luxifyComponent(
    lifetime: Lifetime,
    component: Component,
    fosterParent: Component? = null,
    explicitOwner: Window? = null,
    trackVisibility: Boolean = false,
    useDialogHost: Boolean = true,
    layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
    focusableOnFrontend: Boolean = true,
    preRenderInfo: RenderingContext? = null
  ): LuxPanelAdapter {
    // An expired lifetime is only logged and the call carries on.
    if (lifetime.isNotAlive) logger.error("Try to luxify component with expired lifetime!")

    if (logger.isTraceEnabled) logger.trace("Luxifying component $component")
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())

    // If the given component has a parent, substitute it there with a generated placeholder
    // while the component itself is hosted in a LuxWindowWithAdapter
    val realParent = component.parent
    val substitute: Component?
    if (realParent != null) {
      // Only a component that already has a parent gets a placeholder; without one, substitute
      // stays null and trackVisibility has no effect.
      substitute = substituteComponent(lifetime, component)
    }
    else {
      substitute = null
    }

    MnemonicHelper.init(component)

    val componentWindow = if (realParent != null) SwingUtilities.windowForComponent(realParent) else null
    logger.assertTrue(componentWindow !is LuxWindowWithAdapter, "Component was already luxified")

    // Explicitly given owner has higher priority
    val parentWindow = explicitOwner
                       ?: componentWindow
                       ?: LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()
    // The owner is chosen in this order: explicitOwner, then the window of the original parent,
    // then the last modal Dialog, then a visible frame. A dialog host accepts only a Frame or
    // Dialog owner, so a plain Window owner such as a JWindow is replaced by the visible frame. A
    // window host accepts any Window.
    val hostWindow = if (useDialogHost) {
      val hostWindowParent = parentWindow as? Frame ?: parentWindow as? Dialog ?: fallbackParentWindow()
      LuxHostPanelDialog(lifetime, hostWindowParent, component, realParent, layoutSource, focusableOnFrontend)
    }
    else {
      val hostWindowParent = parentWindow ?: fallbackParentWindow()
      LuxHostPanelWindow(lifetime, hostWindowParent, component, realParent, layoutSource, focusableOnFrontend)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Created $hostWindow\n provided owner:$explicitOwner\n used owner:${hostWindow.parent}")
    }

    val adapter = hostWindow.adapter

    // Binding happens before the foster parent is set.
    bindIfPossible(adapter)

    // Attach the host window to the foster parent, or to the original parent if none is given
    UIUtil.setFosterParent(hostWindow, fosterParent ?: realParent)
    // On termination the foster link is cleared before the window is disposed.
    lifetime.onTerminationIfAlive {
      if (logger.isTraceEnabled) logger.trace("Dispose host window $hostWindow for component $component")
      UIUtil.setFosterParent(hostWindow, null)
      hostWindow.dispose()
      // The component had no original parent and still sits inside the disposed host window: detach it from there
      if (realParent == null && SwingUtilities.isDescendingFrom(component, hostWindow)) {
        // A component that had no parent before is left parentless rather than inside the disposed
        // window.
        component.parent.remove(component)
      }
    }

    if (trackVisibility && substitute != null) {
      // Hides the hosted content pane whenever the placeholder stops showing, instead of
      // unmounting it.
      substitute.showingProperty().advise(lifetime) { visible ->
        // Hide the hosted content instead of unmounting it
        if (logger.isTraceEnabled) logger.trace("Marking $component as ${"not".takeIf { !visible } ?: ""} showing")
        (hostWindow as RootPaneContainer).contentPane.isVisible = visible
      }
    }

    // Pre-configure the adapter with the given rendering context
    preRenderInfo?.let(adapter::preConfigure)

    return adapter
  }

  private fun fallbackParentWindow(): JFrame { // Use a visible frame as the owner
    return WindowManagerEx.getInstanceEx().findVisibleFrame()
  }

  /**
   * Swaps the component for a placeholder for the duration of the lifetime and returns the
   * placeholder.
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    val placeholderComponent = generatePlaceholder(component)

    val realParent = component.parent

    var syntheticParent: Container? = null // the first parent the component gets after the substitution

    // Records the first container the component joins after being removed, which is normally the
    // host window's content. On restore, the component is detached only from that container.
    val hierarchyListener = HierarchyListener { if (syntheticParent == null) syntheticParent = component.parent }

    // The first block runs now if the lifetime is alive; the second runs when the lifetime ends.
    lifetime.bracketIfAlive({
      if (logger.isTraceEnabled) logger.trace("Substituting parent $component")
      (component as? JComponent)?.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", true)
      placeholderComponent.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", true)

      realParent.remove(component)
      realParent.add(placeholderComponent)

      component.addHierarchyListener(hierarchyListener)

    }, {
      // Restore the original hierarchy under the local client id
      ClientId.withExplicitClientId(ClientId.localId) {
        if (logger.isTraceEnabled) logger.trace("Returning parent to component $component")

        component.removeHierarchyListener(hierarchyListener)

        // Detach only if the component wasn't re-attached elsewhere meanwhile
        if (component.parent === syntheticParent) {
          component.parent?.remove(component)
        }
        else {
          if (logger.isTraceEnabled) logger.trace("Component was re-attached to ${component.parent}, see exception from LuxContentPaneWrapper")
        }

        // Swaps back only if the original parent still holds the placeholder; the component is
        // re-added only if it ended up with no parent.
        if (placeholderComponent.parent == realParent) {
          realParent.remove(placeholderComponent)

          if (component.parent == null) {
            realParent.add(component)
          }
        }
        else {
          if (logger.isTraceEnabled) logger.trace("Component's original parent has removed the placeholder, not re-attaching component to it")
        }

        (component as? JComponent)?.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", null)
        placeholderComponent.putClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER", null)
      }
    })

    return placeholderComponent
  }

  private fun generatePlaceholder(component: Component): JComponent {
    val label = JBLabel(SplitBackendBundle.message("lux.component.is.projected.label")).apply {
      horizontalAlignment = SwingConstants.CENTER
    }
    return JBUI.Panels.simplePanel(label).also {
      // Copying bounds and background makes the placeholder take up the same area the component
      // had.
      it.bounds = component.bounds
      it.background = component.background
    }
  }

  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    // Returns the new id; the adapter is also indexed by its window, so getAdapterByWindow and
    // wrapWindowToLxRef can find it.
    val id = componentCounter++
    adapters.addUnique(lifetime, id, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)
    return id
  }

  fun bindIfPossible(adapter: LuxComponentAdapter) {
    // If the adapter must not be bound, this returns quietly. If the controller is missing or not
    // attached, it only logs, and attachConnection retries later.
    if (shouldBindAdapter(adapter)) {
      val controllerConnection = LuxHostConnection.getControllerInstance()
      if (controllerConnection != null && controllerConnection.attached) {
        adapter.bindTo(controllerConnection)
      }
      else {
        if (logger.isTraceEnabled) logger.trace("Can not bind $adapter, because controller is not connected (connection is ${if (controllerConnection == null) "null" else "not attached"})")
        if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      }
    }
  }

  fun getAdapterByWindow(window: Window?): LuxComponentAdapter? = windowToAdapter[window]

  fun wrapWindowToLxRef(window: Window?): LxWindowRef? {
    val adapter = windowToAdapter[window]
    // The order of these checks matters. While the frontend has focus, every window maps to
    // LxNonLuxWindowRef. An IdeFrame is checked before Frame, and any Frame comes before the
    // adapter lookup, so only non-frame windows such as host dialogs get LxLuxWindowRef. For
    // example, a dialog whose adapter has luxId 5 maps to LxLuxWindowRef(5) when the frontend is
    // not focused.
    return when {
      WindowFocusFrontendService.getInstance().isFrontendFocused -> LxNonLuxWindowRef();
      window == null -> null
      window is IdeFrame -> LxIdeFrameRef()
      window is Frame -> LxNonLuxWindowRef()
      adapter != null -> LxLuxWindowRef(adapter.luxId)
      else -> LxNonLuxWindowRef()
    }
  }

  fun getAdapter(id: Int): LuxComponentAdapter? = adapters[id]


  fun getMainWindow(): LuxFrameAdapter? {
    // Frame adapters for IdeFrameImpl windows are registered but never bound (see
    // shouldBindAdapter); HashMap order decides which one is returned if there are several.
    return adapters.values.filterIsInstance<LuxFrameAdapter>().find { it.window is IdeFrameImpl }
  }

  fun getCurrentModalWindow(): LuxDialogAdapter? {
    // Returns the first modal dialog adapter in HashMap iteration order, so the choice among
    // several open modal dialogs is not defined.
    return adapters.values.filterIsInstance<LuxDialogAdapter>().find { it.isModal }
  }

}
