/*
 * Exercises the host service that projects Swing components and windows to a connected controller
 * client as protocol models. Each test boots a host with bootHost and does its Swing work on the
 * AWT event thread through EventQueue.invokeAndWait. It then reads the models back from the
 * session protocol's luxModel components map, keyed by an adapter's luxId. A LifetimeDefinition
 * owned by the test scopes each luxified component, and terminating it, in a test or in tearDown,
 * is what undoes the projection. The tests check that adapters, window lookups and the protocol
 * map stay consistent as components and windows come and go, and that sizes flow both ways between
 * a hosted settings page and the client.
 */
package com.jetbrains.rdserver.lux

import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.ui.components.JBLabel
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.waitFor
import example.connectClient
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LuxHostServiceTest {
  /**
   * Initialized per test instance, and JUnit 5 by default makes a new instance for every test
   * method, so each test works on its own booted host and session.
   */
  private val booted = bootHost()
  /**
   * Passed to luxifyComponent and connectClient; terminating it releases every projection and
   * client session those calls bound to it.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * A getter, so each access asks LuxHostService.getInstance() again instead of holding one
   * instance from construction.
   */
  private val service get() = LuxHostService.getInstance()

  @AfterEach
  fun tearDown() = EventQueue.invokeAndWait {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
  }

  /**
   * Defaults to the booted session; tests that connect their own controller pass that session,
   * because the components map is read from one session's protocol.
   */
  private fun components(session: com.intellij.openapi.client.ClientAppSession = booted.session) = session.protocol.luxModel.components

  @Test
  fun `a projected component moves to a host window bound to the controller, leaving a placeholder, and comes back`() = EventQueue.invokeAndWait {
    val component = JButton("b").apply { preferredSize = Dimension(200, 100) }
    val parent = JPanel().apply { add(component) }
    // Returns the adapter that owns the projection; the component leaves parent for a host window,
    // and its slot in parent is taken by a placeholder.
    val adapter = service.luxifyComponent(lifetime, component)

    // After luxifying, parent still has exactly one child: a placeholder panel whose only child is
    // a label carrying the bundle's projected text.
    val placeholder = parent.components.single() as JPanel
    assertEquals(SplitBackendBundle.message("lux.component.is.projected.label"), (placeholder.components.single() as JBLabel).text)
    val hostWindow = SwingUtilities.getWindowAncestor(component)
    assertSame(adapter, (hostWindow as LuxWindowWithAdapter).adapter)
    // The same adapter is found by luxId in the service, and its model is published in the
    // session's components map under that id.
    assertSame(adapter, service.getAdapter(adapter.luxId))
    assertSame(adapter.model, components()[adapter.luxId])

    // Ending the lifetime reverses each step: the component is parent's single child again, the
    // host window is no longer displayable, and both lookups by luxId give null.
    lifetime.terminate()
    assertSame(component, parent.components.single())
    assertFalse(hostWindow.isDisplayable)
    assertNull(service.getAdapter(adapter.luxId))
    assertNull(components()[adapter.luxId])
  }

  @Test
  fun `a component moved elsewhere while projected stays there when the lifetime ends`() = EventQueue.invokeAndWait {
    val component = JButton("b")
    val parent = JPanel().apply { add(component) }
    service.luxifyComponent(lifetime, component)
    // Adding the component to another panel takes it out of the host window while it is still
    // projected.
    val other = JPanel().apply { add(component) }
    // Because the component now lives in other, termination leaves it there, and parent ends up
    // empty, placeholder included.
    lifetime.terminate()
    assertSame(other, component.parent)
    assertEquals(0, parent.componentCount)
  }

  @Test
  fun `a settings page that grows on the host sends its sizes to the client, and a size from the client resizes it`() {
    val panel = JPanel().apply { preferredSize = Dimension(300, 120) }
    val page = object : SearchableConfigurable {
      override val id = "sizes"
      override val displayName = "Sizes"
      override fun createComponent() = panel
      override fun isModified() = false
      override fun apply() {}
    }
    // The extension registration is tied to the test lifetime, so the page is unregistered when
    // that lifetime terminates.
    val disposable = Disposer.newDisposable().also { lifetime.onTermination(it) }
    Configurable.APPLICATION_CONFIGURABLE.point.registerExtension(page, disposable)
    // The booted session is ended first, and a controller is connected under a unique name built
    // from System.nanoTime(); the remote settings session is then awaited on that controller's
    // protocol.
    booted.sessionLifetime.terminate()
    val session = connectClient(booted.project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
    val key = RemoteSettingsSessionKey(booted.project.getRdProjectId())
    waitFor { session.protocol.remoteSettingsModel.remoteSettingsSessions[key] != null }
    val component = ConfigurableComponent()
    EventQueue.invokeAndWait {
      val pageModel = ConfigurableModel()
      // Putting a ConfigurableModel under the page id "sizes" and setting its content component
      // makes the host create the page; the content comes back as a Benelux view whose luxId names
      // the projected panel.
      session.protocol.remoteSettingsModel.remoteSettingsSessions[key]!!.configurablesModels["sizes"] = pageModel
      pageModel.contentComponent.set(component)
    }
    val luxId = ((component.content.value as BeControlConfigurableComponentContent).control as BeneluxView).luxId
    val model = components(session)[luxId] as LxPanel
    // All three sizes change in one event-thread step followed by revalidate; the model's
    // preferred, minimum and maximum sizes are then polled until they read 600x300, 200x100 and
    // 900x700.
    EventQueue.invokeAndWait {
      panel.preferredSize = Dimension(600, 300)
      panel.minimumSize = Dimension(200, 100)
      panel.maximumSize = Dimension(900, 700)
      panel.revalidate()
    }
    waitFor { listOf(model.preferredSize, model.minimumSize, model.maximumSize).map { it.valueOrNull } == listOf(LxSize(600, 300), LxSize(200, 100), LxSize(900, 700)) }
    // the shown window may lay its content pane out again later, so the resize is seen as it happens
    val resized = CopyOnWriteArrayList<Dimension>()
    EventQueue.invokeAndWait {
      (service.getAdapter(luxId)!!.window as JDialog).contentPane.addComponentListener(object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) { resized += e.component.size }
      })
      // A client size of 700x350 is expected to resize the hosted dialog's content pane to exactly
      // that size and to set the model's size property.
      model.clientSize.fire(LxSize(700, 350))
    }
    waitFor { Dimension(700, 350) in resized }
    assertEquals(LxSize(700, 350), model.size.valueOrNull)
  }

  @Test
  fun `adapters made before a controller attaches are bound on attach, except for windows not to be luxified`() {
    // With the booted session ended, no controller is attached while the component is luxified and
    // the frame and dialog are shown.
    booted.sessionLifetime.terminate()
    val component = JButton("b")
    lateinit var adapter: LuxPanelAdapter
    val frame = JFrame()
    // Marked with doNotLuxifyWindow; it still gets an adapter, looked up below, but no model of it
    // reaches the controller.
    val ignored = JDialog().also { service.doNotLuxifyWindow(it) }
    EventQueue.invokeAndWait {
      adapter = service.luxifyComponent(lifetime, component)
      frame.isVisible = true
      ignored.isVisible = true
    }
    // An empty invokeAndWait returns only after every event queued before it has run, so the
    // windows' adapters exist before the controller connects.
    EventQueue.invokeAndWait {}

    val session = connectClient(booted.project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
    // On attach, the adapters made earlier, the component's and the frame's, are published to the
    // new session; the ignored dialog's luxId has no entry.
    assertSame(adapter.model, components(session)[adapter.luxId])
    val frameAdapter = service.getAdapterByWindow(frame)!!
    assertSame(frameAdapter.model, components(session)[frameAdapter.luxId])
    assertNull(components(session)[service.getAdapterByWindow(ignored)!!.luxId])

    EventQueue.invokeAndWait { lifetime.terminate(); frame.dispose(); ignored.dispose() }
    // Once the lifetime ends the component has no parent, since it was never added to one before
    // luxifying.
    assertNull(component.parent)
  }

  @Test
  fun `a frame, a modal dialog and a popup that open reach the controller with their owners and kinds, and leave it when disposed`() {
    val ideFrame = IdeFrameImpl()
    val frame = JFrame()
    // Modal and owned by the IDE frame; the minimum size and non-focusable state are set before it
    // opens so its model can be checked for them.
    val dialog = JDialog(ideFrame, true).apply { minimumSize = Dimension(100, 50); focusableWindowState = false }
    val popup = JWindow(dialog).apply { type = Window.Type.POPUP }
    EventQueue.invokeAndWait { ideFrame.isVisible = true; frame.isVisible = true }
    // invokeLater, because showing a modal dialog blocks until it closes, and the test thread must
    // keep going.
    EventQueue.invokeLater { dialog.isVisible = true }
    // Polls until the dialog has an adapter, since the popup shown next is owned by the dialog.
    waitFor { service.getAdapterByWindow(dialog) != null }
    EventQueue.invokeAndWait { popup.isVisible = true }
    EventQueue.invokeAndWait {
      val (frameModel, dialogModel, popupModel) = listOf(frame, dialog, popup).map { components()[service.getAdapterByWindow(it)!!.luxId] as LxWindow }
      // Owners differ by kind: the frame has none, the dialog refers to the IDE frame, and the
      // popup refers to the dialog by luxId; only the popup, typed POPUP, is marked isPopup.
      assertNull(frameModel.owner)
      assertTrue(dialogModel.owner is LxIdeFrameRef)
      assertEquals(LxLuxWindowRef(service.getAdapterByWindow(dialog)!!.luxId), popupModel.owner)
      assertEquals(listOf(false, false, true), listOf(frameModel, dialogModel, popupModel).map { it.isPopup })
      assertEquals(LxSize(100, 50), dialogModel.minimumSize.valueOrNull)
      assertFalse(dialogModel.focusableWindowState.value)
      // The IDE frame's adapter is the main window, yet no model is published for its luxId.
      assertSame(service.getAdapterByWindow(ideFrame), service.getMainWindow())
      assertNull(components()[service.getMainWindow()!!.luxId])
      assertSame(service.getAdapterByWindow(dialog), service.getCurrentModalWindow())

      // A window without an adapter and the plain frame both wrap to a non-Lux ref, even though
      // the frame's model is in the map.
      assertTrue(service.wrapWindowToLxRef(JWindow()) is LxNonLuxWindowRef)
      assertTrue(service.wrapWindowToLxRef(frame) is LxNonLuxWindowRef)
      // With the frontend focused even the modal dialog wraps to a non-Lux ref; the flag is reset
      // in finally so a failed assertion cannot leave it set for later tests.
      WindowFocusFrontendService.getInstance().isFrontendFocused = true
      try {
        assertTrue(service.wrapWindowToLxRef(dialog) is LxNonLuxWindowRef)
      }
      finally {
        WindowFocusFrontendService.getInstance().isFrontendFocused = false
      }
    }
    // Kept before disposal so its luxId can still be checked after the service drops the adapter.
    val closed = service.getAdapterByWindow(dialog)!!
    EventQueue.invokeAndWait { popup.dispose(); dialog.dispose() }
    // After the dialog is disposed, its model and the current modal window clear, while the
    // frame's model stays.
    waitFor { service.getAdapterByWindow(dialog) == null }
    EventQueue.invokeAndWait {
      assertNull(components()[closed.luxId])
      assertNull(service.getCurrentModalWindow())
      assertTrue(components()[service.getAdapterByWindow(frame)!!.luxId] is LxWindow)
    }
    // Showing the same dialog object again registers a new adapter, which becomes the current
    // modal window with its own LxWindow model.
    EventQueue.invokeLater { dialog.isVisible = true }
    waitFor { service.getAdapterByWindow(dialog) != null }
    EventQueue.invokeAndWait {
      assertTrue(components()[service.getCurrentModalWindow()!!.luxId] is LxWindow)
      // Disposing the dialog also ends the modal show started by invokeLater above.
      listOf(dialog, frame, ideFrame).forEach { it.dispose() }
    }
  }
}
