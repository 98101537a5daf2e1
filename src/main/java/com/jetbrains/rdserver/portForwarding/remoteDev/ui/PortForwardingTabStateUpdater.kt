package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Follows the controller's port changes in the Ports tab: ports forwarded elsewhere get a row
 * (except non-user TCP ports and while the tab saves its own), removed ports lose theirs, and a
 * row shows its port's new server socket state.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) : PerClientPortListener {
  private fun isController(session: ClientAppSession) = session == application.getControllerSessionOrNull()

  private fun rowOf(port: ForwardedPort) = state.allForwardedPorts.firstOrNull { it.forwardedPortProperty.value == port }

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (!isController(session) || state.saving || ForwardedPortUtil.isNonUserTcpPort(port) || rowOf(port) != null) return
    state.addForwardedPorts(listOf(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)))
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (isController(session)) rowOf(port)?.let { state.removeForwardedPort(it) }
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (isController(session)) rowOf(port)?.updateStateDependentData(newState)
  }
}
