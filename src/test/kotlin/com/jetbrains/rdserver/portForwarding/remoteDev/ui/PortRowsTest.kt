/*
 * Tests the per-row UI data that the port forwarding tab builds from forwarded ports. forward
 * opens a TCP port in a given direction and marks it assigned to a counterpart number at once.
 * ForwardPortUiDataFactory turns each port into a row object of a kind-specific class, and
 * asLineInTable renders that row as a list of controls covering all the table's columns. Tests
 * check field values, the status icon and counterpart link, updates driven by port state, the kind
 * and direction mappings, and where edits to a row are written.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.icons.AllIcons
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIconControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedReversePortUiData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortRowsTest {
  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()
  private val ports = PerClientPortForwardingManager.getInstance(booted.session)
  /**
   * Every column is requested, so each rendered line has all cells, including the status at index
   * 0 and the counterpart at index 5.
   */
  private val columns = PortForwardingBackendControlCenterColumns.entries.toSet()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
  }

  /**
   * The assigned number becomes the counterpart value, so port 41401 assigned 5401 shows "5401".
   */
  private fun forward(port: Int, direction: PortDirectionType, assigned: Int): ForwardedPort =
    (ports.tryForwardPort(port, PortType.TCP, direction, emptySet(), null) as PortForwardingResult.Success).port
      .also { it.changeState(ServerSocketPortState.Assigned(assigned)) }

  @Test
  fun `rows of each kind pick their fields, show their status and link, and map to kinds`() {
    val direct = forward(41401, PortDirectionType.DIRECT, 5401)
    val reverse = forward(41402, PortDirectionType.REVERSED, 5402)
    val exposed = ForwardedPort(41403, UrlExposureConfigurationImpl("example.test/app"), emptySet())
    val rows = listOf(direct, reverse, exposed).map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, it) }
    val (directRow, reverseRow, exposedRow) = rows
    assertTrue(directRow is ForwardedDirectPortUiData && reverseRow is ForwardedReversePortUiData && exposedRow is ForwardedExposedPortUiData)
    // An exposed row maps to DIRECT, the same as a direct row.
    assertEquals(listOf(PortDirectionType.DIRECT, PortDirectionType.REVERSED, PortDirectionType.DIRECT), rows.map(ForwardPortUiDataFactory::toPortDirectionType))

    val lines = rows.map { it.asLineInTable(lifetime, columns) }
    // The exposed row's counterpart value is its URL string instead of a port number.
    assertEquals(listOf("41401" to "5401", "41402" to "5402", "41403" to "example.test/app"),
                 rows.map { it.targetPortValueProperty.value to it.counterpartPortValueProperty.value })

    // An assigned direct port gets the OK icon with the forwarded tooltip.
    val statusIcon = lines[0][0] as BeIconControl
    assertEquals(AllIcons.General.InspectionsOK.toModel(), statusIcon.icon.value)
    assertEquals(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.forwarded"), statusIcon.tooltip.value)
    val directLink = (lines[0][5] as BeGrid).items.value.single() as BeLink
    assertEquals("5401", directLink.text)
    // The exposed row's counterpart is a link to its URL inside a disabled grid, and the row
    // itself is read-only.
    val exposedGrid = lines[2][5] as BeGrid
    assertEquals("example.test/app", (exposedGrid.items.value.single() as BeLink).url)
    assertFalse(exposedGrid.enabled.value)
    assertTrue(exposedRow.isReadOnly)

    // Updating the reverse row to FailedToAssign switches the error icon into the line rendered
    // earlier, so lines follow row state after rendering.
    reverseRow.updateStateDependentData(ServerSocketPortState.FailedToAssign("busy"))
    assertEquals(AllIcons.General.BalloonError.toModel(), (lines[1][0] as BeIconControl).icon.value)

    // The with block supplies the ForwardedPortUiKind receiver that toForwardedPortUiKind needs;
    // the kind comes from each port's configuration.
    with(ForwardedPortUiKind.Direct) {
      assertEquals(listOf(ForwardedPortUiKind.Direct, ForwardedPortUiKind.Reversed, ForwardedPortUiKind.Exposed),
                   listOf(direct, reverse, exposed).map { it.configuration.toForwardedPortUiKind() })
    }
    assertEquals(listOf(PortDirectionType.DIRECT, PortDirectionType.REVERSED, PortDirectionType.DIRECT),
                 listOf(ForwardedPortUiKind.Direct, ForwardedPortUiKind.Reversed, ForwardedPortUiKind.Exposed).map { it.toPortDirectionType() })
  }

  @Test
  fun `a row writes name and description edits back to its current port only`() {
    val first = forward(41404, PortDirectionType.DIRECT, 5404)
    val second = forward(41405, PortDirectionType.DIRECT, 5405)
    val row = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, first)
    // The row is pointed at the second port before the edits, so name and description reach only
    // that port, and the first keeps empty strings.
    row.forwardedPortProperty.set(second)
    row.nameProperty.set("web")
    row.descriptionProperty.set("app server")
    assertEquals(listOf("" to "", "web" to "app server"), listOf(first, second).map { it.presentation.name to it.presentation.description })
  }
}
