package com.jetbrains.rdserver.lux

import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.ui.components.JBLabel
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.RenderingContext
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
  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()
  private val service get() = LuxHostService.getInstance()

  @AfterEach
  fun tearDown() = EventQueue.invokeAndWait {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
  }

  private fun components(session: com.intellij.openapi.client.ClientAppSession = booted.session) = session.protocol.luxModel.components

  @Test
  fun `a projected component moves to a host window bound to the controller, leaving a placeholder, and comes back`() = EventQueue.invokeAndWait {
    val component = JButton("b").apply { preferredSize = Dimension(200, 100) }
    val parent = JPanel().apply { add(component) }
    val adapter = service.luxifyComponent(lifetime, component)

    val placeholder = parent.components.single() as JPanel
    assertEquals(SplitBackendBundle.message("lux.component.is.projected.label"), (placeholder.components.single() as JBLabel).text)
    val hostWindow = SwingUtilities.getWindowAncestor(component)
    assertSame(adapter, (hostWindow as LuxWindowWithAdapter).adapter)
    assertSame(adapter, service.getAdapter(adapter.luxId))
    assertSame(adapter.model, components()[adapter.luxId])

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
    val other = JPanel().apply { add(component) }
    lifetime.terminate()
    assertSame(other, component.parent)
    assertEquals(0, parent.componentCount)
  }

  @Test
  fun `sizes changed on the host reach the model when it lays out, and a size from the client resizes the content pane`() {
    val panel = JPanel().apply { preferredSize = Dimension(220, 24) }
    lateinit var adapter: LuxPanelAdapter
    EventQueue.invokeAndWait { adapter = service.luxifyComponent(lifetime, panel, preRenderInfo = RenderingContext(220, 24, null)) }
    EventQueue.invokeAndWait {
      assertEquals(LxSize(220, 24), adapter.model.preferredSize.valueOrNull)
      panel.preferredSize = Dimension(500, 40)
      panel.minimumSize = Dimension(100, 20)
      panel.revalidate()
    }
    waitFor { adapter.model.preferredSize.valueOrNull == LxSize(500, 40) && adapter.model.minimumSize.valueOrNull == LxSize(100, 20) }
    // the shown window may lay its content pane out again later, so the resize is seen as it happens
    val resized = CopyOnWriteArrayList<Dimension>()
    EventQueue.invokeAndWait {
      (adapter.window as JDialog).contentPane.addComponentListener(object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) { resized += e.component.size }
      })
      adapter.model.clientSize.fire(LxSize(300, 150))
    }
    waitFor { Dimension(300, 150) in resized }
    assertEquals(LxSize(300, 150), adapter.model.size.valueOrNull)
  }

  @Test
  fun `adapters made before a controller attaches are bound on attach, except for windows not to be luxified`() {
    booted.sessionLifetime.terminate()
    val component = JButton("b")
    lateinit var adapter: LuxPanelAdapter
    val frame = JFrame()
    val ignored = JDialog().also { service.doNotLuxifyWindow(it) }
    EventQueue.invokeAndWait {
      adapter = service.luxifyComponent(lifetime, component)
      frame.isVisible = true
      ignored.isVisible = true
    }
    EventQueue.invokeAndWait {}

    val session = connectClient(booted.project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
    assertSame(adapter.model, components(session)[adapter.luxId])
    val frameAdapter = service.getAdapterByWindow(frame)!!
    assertSame(frameAdapter.model, components(session)[frameAdapter.luxId])
    assertNull(components(session)[service.getAdapterByWindow(ignored)!!.luxId])

    EventQueue.invokeAndWait { lifetime.terminate(); frame.dispose(); ignored.dispose() }
    assertNull(component.parent)
  }

  @Test
  fun `a frame, a modal dialog and a popup that open reach the controller with their owners and kinds`() {
    val ideFrame = IdeFrameImpl()
    val frame = JFrame()
    val dialog = JDialog(ideFrame, true).apply { minimumSize = Dimension(100, 50); focusableWindowState = false }
    val popup = JWindow(dialog).apply { type = Window.Type.POPUP }
    EventQueue.invokeAndWait { ideFrame.isVisible = true; frame.isVisible = true }
    EventQueue.invokeLater { dialog.isVisible = true }
    waitFor { service.getAdapterByWindow(dialog) != null }
    EventQueue.invokeAndWait { popup.isVisible = true }
    EventQueue.invokeAndWait {
      val (frameModel, dialogModel, popupModel) = listOf(frame, dialog, popup).map { components()[service.getAdapterByWindow(it)!!.luxId] as LxWindow }
      assertNull(frameModel.owner)
      assertTrue(dialogModel.owner is LxIdeFrameRef)
      assertEquals(LxLuxWindowRef(service.getAdapterByWindow(dialog)!!.luxId), popupModel.owner)
      assertEquals(listOf(false, false, true), listOf(frameModel, dialogModel, popupModel).map { it.isPopup })
      assertEquals(LxSize(100, 50), dialogModel.minimumSize.valueOrNull)
      assertFalse(dialogModel.focusableWindowState.value)
      assertSame(service.getAdapterByWindow(ideFrame), service.getMainWindow())
      assertNull(components()[service.getMainWindow()!!.luxId])
      assertSame(service.getAdapterByWindow(dialog), service.getCurrentModalWindow())

      assertTrue(service.wrapWindowToLxRef(JWindow()) is LxNonLuxWindowRef)
      assertTrue(service.wrapWindowToLxRef(frame) is LxNonLuxWindowRef)
      WindowFocusFrontendService.getInstance().isFrontendFocused = true
      try {
        assertTrue(service.wrapWindowToLxRef(dialog) is LxNonLuxWindowRef)
      }
      finally {
        WindowFocusFrontendService.getInstance().isFrontendFocused = false
      }
      listOf(popup, dialog, frame, ideFrame).forEach { it.dispose() }
    }
  }
}
