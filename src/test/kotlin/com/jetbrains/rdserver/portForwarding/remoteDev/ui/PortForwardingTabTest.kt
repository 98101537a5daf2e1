/*
 * Drives the control center's port forwarding tab through its UI model objects instead of Swing.
 * open finds the single PortForwardingGatewayTab extension, builds its control for the booted
 * project and picks out the table and the Cancel and Save buttons. add runs a toolbar action to
 * append a pending row, and type sets a row's port text box. Each UI step goes through edt, which
 * runs on the event thread under the booted session's client id and rethrows any failure on the
 * test thread. Tests then check the forwarding managers, per-project saved state and table lines,
 * polling where effects are asynchronous.
 */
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
import com.jetbrains.ide.model.uiautomation.BeIconControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.portForwarding.PerProjectPortForwardingPersistentManager
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.waitFor
import example.boot
import java.awt.EventQueue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  /**
   * A var because the last test closes the project and boots the host again.
   */
  private var booted = bootHost()
  private val lifetime = LifetimeDefinition()
  /**
   * Bound to the session booted when the instance is created.
   */
  private val ports = PerClientPortForwardingManager.getInstance(booted.session)
  private lateinit var table: BeTableWithToolbar
  private lateinit var cancel: BeButton
  private lateinit var save: BeButton

  @AfterEach
  fun tearDown() {
    // The lifetime ends on the event thread, then the session ends, then every global port is
    // removed so later tests start without forwarded ports.
    edt { lifetime.terminate() }
    booted.sessionLifetime.terminate()
    GlobalPortForwardingManager.getInstance().let { global -> global.ports.forEach(global::removePort) }
  }

  private fun <T> edt(action: () -> T): T {
    var result: Result<T>? = null
    // runCatching keeps an exception thrown inside the event-thread block, and getOrThrow rethrows
    // it on the caller; result is set because invokeAndWait returns only after the block ran.
    EventQueue.invokeAndWait { result = runCatching { ClientId.withClientId(booted.session.clientId) { action() } } }
    return result!!.getOrThrow()
  }

  private fun open() = edt {
    val tab = GatewayControlCenterTabProvider.EP_NAME.extensionList.filterIsInstance<PortForwardingGatewayTab>().single()
    val control = tab.getControl(lifetime, booted.project)
    table = control.descendantsOfType(BeTableWithToolbar::class.java).single()
    // By their order in the control, the first button is taken as Cancel and the second as Save.
    control.descendantsOfType(BeButton::class.java).let { cancel = it[0]; save = it[1] }
  }

  private fun add(direction: Int) = edt {
    // The first toolbar item is an action whose frontend metadata children are the add actions;
    // direction picks one by index, and it is resolved by id for the session and performed with a
    // bare event.
    val id = (table.toolbar[0] as BeBackendIdeAction).frontendMetadata!!.children[direction].id
    ActionProvider.getAction(id, booted.session)!!.actionPerformed(AnActionEvent())
  }

  private fun line(i: Int) = table.lines[i]
  /**
   * Column 2 holds the port box, either directly or as the only item of a grid.
   */
  private fun target(i: Int) = line(i)[2].let { it as? BeTextBox ?: (it as BeGrid).items.value.single() as BeTextBox }
  /**
   * Column 5 holds one counterpart control, which becomes a link once the port is assigned.
   */
  private fun counterpart(i: Int) = (line(i)[5] as BeGrid).items.value.single()
  private fun type(box: BeTextBox, text: String) = edt { box.text.set(text) }

  /**
   * Marks a successful forward as assigned to its target plus 1000, so 41100 becomes assigned to
   * 42100.
   */
  private fun assign(result: PortForwardingResult) = (result as PortForwardingResult.Success).port.let {
    it.changeState(ServerSocketPortState.Assigned(it.targetPortNumber + 1000))
  }

  /**
   * The first open project that is not disposed; its saved state is where the tab's ports are
   * expected to land.
   */
  private fun focusedProject() = ProjectManager.getInstance().openProjects.first { !it.isDisposed }

  @Test
  fun `the tab lists user ports, and adds, saves, shows and removes forwarded ones`() {
    assign(ports.tryForwardPort(41100, PortType.TCP, PortDirectionType.DIRECT, emptySet(), null))
    ports.forwardPort(41199, PortType.NON_USER_TCP, emptySet())
    open()
    // Only the user TCP port is listed, so the NON_USER_TCP port gives no line, and with no
    // pending rows Save stays disabled.
    assertEquals(1, table.lines.size)
    assertFalse(save.enabled.value)

    // A new row lands at index 1, and typing a port into it enables Save.
    add(0)
    type(target(1), "41101")
    assertTrue(save.enabled.value)
    edt { save.pressed.fire(Unit) }
    waitFor { ports.getPorts(41101).isNotEmpty() }
    val forwarded = ports.getPorts(41101).single()
    waitFor { PerProjectPortForwardingPersistentManager.getInstance(focusedProject()).getState().ports.containsKey(41101) }
    assertEquals(2, table.lines.size)

    // Assigning 5101 turns the counterpart into a link reading "5101" and disables the target box.
    edt { forwarded.changeState(ServerSocketPortState.Assigned(5101)) }
    assertEquals("5101", (counterpart(1) as BeLink).text)
    assertFalse(target(1).enabled.value)

    // The second toolbar button removes the line whose index is fired, here 1; the port is
    // unforwarded at once, while the saved state updates asynchronously.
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
    // Non-numeric text, a number above 65535 and the already forwarded 41200 fail, while empty
    // text and the free 41201 pass; Save's enabled state follows validity case by case.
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
    // With forwarding disabled, Save fails for the typed row, which is dropped, while the row
    // without a port stays as the only line.
    ports.isPortForwardingEnabled = false
    edt { save.pressed.fire(Unit) }
    waitFor { table.lines.size == 1 }
    assertTrue(ports.ports.isEmpty())
    ports.isPortForwardingEnabled = true
  }

  @Test
  fun `an exposed port is not unsaved, Save forwards the direct ports and tells their numbers plainly`() {
    // Added straight to the manager, the exposed port is listed but leaves the tab unchanged, so
    // Save and Cancel are both disabled.
    ports.ports.add(ForwardedPort(28443, UrlExposureConfigurationImpl("example.test/app"), emptySet()))
    open()
    assertFalse(save.enabled.value || cancel.enabled.value)
    add(0)
    // Cancel drops the pending row and leaves just the exposed line.
    edt { cancel.pressed.fire(Unit) }
    assertEquals(1, table.lines.size)

    add(0)
    add(0)
    type(target(1), "28080")
    // "2808O" ends in a letter, so it fails validation and Save turns off until the digit form is
    // typed.
    type(target(2), "2808O")
    assertFalse(save.enabled.value)
    type(target(2), "28081")
    edt { save.pressed.fire(Unit) }
    // Waits until Save is disabled again and each of the two ports is forwarded once globally.
    waitFor { !save.enabled.value && listOf(28080, 28081).all { GlobalPortForwardingManager.getInstance().getPorts(it).size == 1 } }
    assertEquals(listOf(1, 1), listOf(28080, 28081).map { ports.getPorts(it).size })
    // The first direct row has no assigned state, so its status tooltip says the port waits for
    // the client.
    assertEquals("Port 28080 is waiting for the client", (line(1)[0] as BeIconControl).tooltip.value)
  }

  @Test
  fun `ports saved for a project are forwarded again for the controller when the project opens again`() {
    // Other projects are closed so the booted project is the open project that receives the saved
    // ports.
    ProjectManager.getInstance().openProjects.filter { it != booted.project }.forEach { ProjectManager.getInstance().closeAndDispose(it) }
    val global = GlobalPortForwardingManager.getInstance()
    open()
    for (port in listOf("18080", "15432", "18081")) {
      add(0)
      // Each new row is the table's last line, so its index is the line count minus one.
      type(target(table.lines.size - 1), port)
    }
    edt { save.pressed.fire(Unit) }
    waitFor { listOf(18080, 15432, 18081).all { global.getPorts(it).size == 1 } }
    edt { (table.toolbar[1] as BeTableActionButton).pressed.fire(2) }
    waitFor { global.getPorts(18081).isEmpty() }
    ProjectManager.getInstance().closeAndDispose(booted.project)
    booted.sessionLifetime.terminate()

    // Booting again on the same project path must restore exactly the two saved ports, both in
    // state and as table lines.
    booted = boot(booted.project.basePath!!)
    assertEquals(setOf(18080, 15432), PerProjectPortForwardingPersistentManager.getInstance(booted.project).getState().ports.keys)
    open()
    assertEquals(setOf("18080", "15432"), table.lines.indices.map { target(it).text.value }.toSet())
  }
}
