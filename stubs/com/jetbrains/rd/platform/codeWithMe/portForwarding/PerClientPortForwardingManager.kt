// Stand-in for the host platform's port forwarding: the ports forwarded for one client session,
// held in the session. Adding or removing a port, and a port's server socket state changing, is
// told on the application bus (PerClientPortListener). A port number forwarded twice in the same
// direction is refused. A controller's manager also forwards the global manager's ports.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Service
class PerClientPortForwardingManager(private val session: ClientAppSession) {
  var isPortForwardingEnabled: Boolean = true
  val ports = CopyOnWriteArrayList<ForwardedPort>()

  private val publisher get() = ApplicationManager.getApplication().messageBus.syncPublisher(PerClientPortListener.TOPIC)
  private val globalPorts = ConcurrentHashMap<ForwardedPort, ForwardedPort>()

  init {
    if (session.isController) GlobalPortForwardingManager.getInstance().ports.forEach(::forwardGlobal)
  }

  /** Forwards a globally forwarded [port] for this client, as its own direct port. */
  internal fun forwardGlobal(port: ForwardedPort) {
    val type = (port.configuration as PortConfiguration.TcpForwarding).type
    (tryForwardPort(port.targetPortNumber, type, PortDirectionType.DIRECT, port.labels, null) as? PortForwardingResult.Success)?.let { globalPorts[port] = it.port }
  }

  internal fun unforwardGlobal(port: ForwardedPort) {
    globalPorts.remove(port)?.let(::removePort)
  }

  fun tryForwardPort(
    hostPort: Int,
    type: PortType,
    direction: PortDirectionType,
    labels: Set<String>,
    serverSocketPortAttributes: ServerSocketPortAttributes?,
    clientPortAttributes: ClientPortAttributes? = null,
    presentation: ForwardedPortPresentation.() -> Unit = {},
  ): PortForwardingResult {
    if (!isPortForwardingEnabled) return PortForwardingResult.Error("Port forwarding is disabled")
    val configuration = when (direction) {
      PortDirectionType.DIRECT -> PortConfiguration.PerClientTcpDirectForwarding(type, clientPortAttributes)
      PortDirectionType.REVERSED -> PortConfiguration.PerClientTcpReversedForwarding(type)
    }
    val port = synchronized(ports) {
      if (getPorts(hostPort).any { it.configuration.javaClass == configuration.javaClass }) {
        return PortForwardingResult.Error("Port $hostPort is already forwarded")
      }
      ForwardedPort(hostPort, configuration, labels).also { it.presentation.presentation(); ports.add(it) }
    }
    port.addPortListener(session, object : ForwardedPortListener {
      override fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) = publisher.stateChanged(session, port, newState)
    })
    publisher.portAdded(session, port)
    return PortForwardingResult.Success(port)
  }

  fun forwardPort(httpPort: Int, type: PortType, keys: Set<String>, clientPortAttributes: ClientPortAttributes? = null): ForwardedPort? =
    (tryForwardPort(httpPort, type, PortDirectionType.DIRECT, keys, null, clientPortAttributes) as? PortForwardingResult.Success)?.port

  fun getPorts(hostPort: Int): List<ForwardedPort> = ports.filter { it.targetPortNumber == hostPort }

  fun removePort(port: ForwardedPort) {
    if (ports.remove(port)) publisher.portRemoved(session, port)
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      session.getService(PerClientPortForwardingManager::class.java)!!
  }
}
