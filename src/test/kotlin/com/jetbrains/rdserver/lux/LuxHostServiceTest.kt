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
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.awt.LuxContentPaneWrapper
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.waitFor
import example.connectClient
import java.awt.Dimension
import java.awt.EventQueue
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
  fun `sizes go to the model and a size from the client resizes the content pane`() {
    lateinit var adapter: com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
    EventQueue.invokeAndWait { adapter = service.luxifyComponent(lifetime, JButton("b").apply { preferredSize = Dimension(200, 100) }) }
    waitFor { adapter.model.preferredSize.valueOrNull != null }
    EventQueue.invokeAndWait {
      val wrapper = (adapter.window as JDialog).contentPane as LuxContentPaneWrapper
      assertEquals(LxSize(wrapper.preferredSize.width, wrapper.preferredSize.height), adapter.model.preferredSize.valueOrNull)
      adapter.model.clientSize.fire(LxSize(300, 150))
    }
    EventQueue.invokeAndWait {}
    assertEquals(LxSize(300, 150), adapter.model.size.valueOrNull)
    assertEquals(Dimension(300, 150), (adapter.window as JDialog).contentPane.size)
  }

  @Test
  fun `adapters made before a controller attaches are bound on attach, except for windows not to be luxified`() {
    booted.sessionLifetime.terminate()
    val component = JButton("b")
    lateinit var adapter: com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
    lateinit var ignoredAdapter: LuxWindowAdapter
    EventQueue.invokeAndWait {
      adapter = service.luxifyComponent(lifetime, component)
      ignoredAdapter = LuxWindowAdapter.create(JDialog().also { service.doNotLuxifyWindow(it) })
    }

    val session = connectClient(booted.project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
    assertSame(adapter.model, components(session)[adapter.luxId])
    assertNull(components(session)[ignoredAdapter.luxId])

    EventQueue.invokeAndWait { lifetime.terminate() }
    assertNull(component.parent)
  }

  @Test
  fun `window refs, main window and current modal dialog are answered from the registered adapters`() = EventQueue.invokeAndWait {
    val frame = IdeFrameImpl()
    val frameAdapter = LuxWindowAdapter.create(frame)
    val dialog = JDialog(frame, true).apply { minimumSize = Dimension(100, 50); focusableWindowState = false }
    val dialogAdapter = LuxWindowAdapter.create(dialog) as LuxDialogAdapter

    assertSame(frameAdapter, service.getMainWindow())
    assertSame(dialogAdapter, service.getCurrentModalWindow())
    assertEquals(LxSize(100, 50), dialogAdapter.model.minimumSize.valueOrNull)
    assertFalse((dialogAdapter.model as LxWindow).focusableWindowState.value)
    assertTrue((dialogAdapter.model as LxWindow).owner is LxIdeFrameRef)

    assertEquals(LxLuxWindowRef(dialogAdapter.luxId), service.wrapWindowToLxRef(dialog))
    assertNull(service.wrapWindowToLxRef(null))
    assertTrue(service.wrapWindowToLxRef(JWindow()) is LxNonLuxWindowRef)
    assertTrue(service.wrapWindowToLxRef(JFrame()) is LxNonLuxWindowRef)
    WindowFocusFrontendService.getInstance().isFrontendFocused = true
    try {
      assertTrue(service.wrapWindowToLxRef(dialog) is LxNonLuxWindowRef)
    }
    finally {
      WindowFocusFrontendService.getInstance().isFrontendFocused = false
    }
    dialog.dispose()
    frame.dispose()
  }
}
