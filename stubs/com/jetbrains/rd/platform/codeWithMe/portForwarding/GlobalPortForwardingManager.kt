// Stand-in for the host platform's port forwarding: the ports forwarded for every client. Each is
// also forwarded for each connected controller (PerClientPortForwardingManager); a port number
// forwarded twice is refused.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

@Service
class GlobalPortForwardingManager {
  var isPortForwardingEnabled: Boolean = true
  val ports = CopyOnWriteArrayList<ForwardedPort>()

  fun tryForwardPort(hostPort: Int, portType: PortType, labels: Set<String>): PortForwardingResult {
    val port = synchronized(ports) {
      if (!isPortForwardingEnabled) return PortForwardingResult.Error("Port forwarding is disabled")
      if (getPorts(hostPort).any { it.configuration is PortConfiguration.TcpForwarding }) return PortForwardingResult.Error("Port $hostPort is already forwarded")
      ForwardedPort(hostPort, PortConfiguration.TcpForwarding(portType), labels).also { ports.add(it) }
    }
    controllers().forEach { it.forwardGlobal(port) }
    return PortForwardingResult.Success(port)
  }

  fun getPorts(hostPort: Int): List<ForwardedPort> = ports.filter { it.targetPortNumber == hostPort }

  fun removePort(port: ForwardedPort) {
    if (ports.remove(port)) controllers().forEach { it.unforwardGlobal(port) }
  }

  private fun controllers() = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).map(PerClientPortForwardingManager::getInstance)

  companion object {
    @JvmStatic fun getInstance(): GlobalPortForwardingManager = service()
  }
}
