package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTableActionButton
import com.jetbrains.ide.model.uiautomation.BeTableWithToolbar
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.portForwarding.PerProjectPortForwardingPersistentManager
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.waitFor
import java.awt.EventQueue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()
  private val ports = PerClientPortForwardingManager.getInstance(booted.session)
  private lateinit var table: BeTableWithToolbar
  private lateinit var cancel: BeButton
  private lateinit var save: BeButton

  @AfterEach
  fun tearDown() {
    edt { lifetime.terminate() }
    booted.sessionLifetime.terminate()
  }

  private fun <T> edt(action: () -> T): T {
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching { ClientId.withClientId(booted.session.clientId) { action() } } }
    return result!!.getOrThrow()
  }

  private fun open() = edt {
    val tab = GatewayControlCenterTabProvider.EP_NAME.extensionList.filterIsInstance<PortForwardingGatewayTab>().single()
    val control = tab.getControl(lifetime, booted.project)
    table = control.descendantsOfType(BeTableWithToolbar::class.java).single()
    control.descendantsOfType(BeButton::class.java).let { cancel = it[0]; save = it[1] }
  }

  private fun add(direction: Int) = edt {
    val id = (table.toolbar[0] as BeBackendIdeAction).frontendMetadata!!.children[direction].id
    ActionProvider.getAction(id, booted.session)!!.actionPerformed(AnActionEvent())
  }

  private fun line(i: Int) = table.lines[i]
  private fun target(i: Int) = line(i)[2].let { it as? BeTextBox ?: (it as BeGrid).items.value.single() as BeTextBox }
  private fun counterpart(i: Int) = (line(i)[5] as BeGrid).items.value.single()
  private fun type(box: BeTextBox, text: String) = edt { box.text.set(text) }

  private fun assign(result: PortForwardingResult) = (result as PortForwardingResult.Success).port.let {
    it.changeState(ServerSocketPortState.Assigned(it.targetPortNumber + 1000))
  }

  private fun focusedProject() = ProjectManager.getInstance().openProjects.first { !it.isDisposed }

  @Test
  fun `the tab lists user ports, and adds, saves, shows and removes forwarded ones`() {
    assign(ports.tryForwardPort(41100, PortType.TCP, PortDirectionType.DIRECT, emptySet(), null))
    ports.forwardPort(41199, PortType.NON_USER_TCP, emptySet())
    open()
    assertEquals(1, table.lines.size)
    assertFalse(save.enabled.value)

    add(0)
    type(target(1), "41101")
    assertTrue(save.enabled.value)
    edt { save.pressed.fire(Unit) }
    waitFor { ports.getPorts(41101).isNotEmpty() }
    val forwarded = ports.getPorts(41101).single()
    waitFor { PerProjectPortForwardingPersistentManager.getInstance(focusedProject()).getState().ports.containsKey(41101) }
    assertEquals(2, table.lines.size)

    edt { forwarded.changeState(ServerSocketPortState.Assigned(5101)) }
    assertEquals("5101", (counterpart(1) as BeLink).text)
    assertFalse(target(1).enabled.value)

    edt { (table.toolbar[1] as BeTableActionButton).pressed.fire(1) }
    assertTrue(ports.getPorts(41101).isEmpty())
    assertEquals(1, table.lines.size)
    waitFor { !PerProjectPortForwardingPersistentManager.getInstance(focusedProject()).getState().ports.containsKey(41101) }
  }

  @Test
  fun `port input is validated, Save needs pending rows without errors, Cancel drops pending rows`() {
    assign(ports.tryForwardPort(41200, PortType.TCP, PortDirectionType.DIRECT, emptySet(), null))
    open()
    add(1)
    val box = target(1)
    for ((text, valid) in listOf("abc" to false, "" to true, "70000" to false, "41200" to false, "41201" to true)) {
      type(box, text)
      assertEquals(valid, box.validationResult.valueOrNull!!.state == ValidationStates.validationPassed, text)
      assertEquals(valid, save.enabled.value, text)
    }
    assertTrue(cancel.enabled.value)
    edt { cancel.pressed.fire(Unit) }
    assertEquals(1, table.lines.size)
  }

  @Test
  fun `Save drops rows that fail to forward and keeps rows without a port`() {
    open()
    add(0)
    add(1)
    type(target(1), "41301")
    ports.isPortForwardingEnabled = false
    edt { save.pressed.fire(Unit) }
    waitFor { table.lines.size == 1 }
    assertTrue(ports.ports.isEmpty())
    ports.isPortForwardingEnabled = true
  }
}
