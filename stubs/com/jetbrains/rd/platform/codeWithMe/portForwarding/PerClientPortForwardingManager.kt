// Stand-in for the protocol library: a client's forwarded ports. A port forwarded from the host
// waits for the client to assign its local port; the client side (tests) sets that state.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.CopyOnWriteArrayList

enum class PortType { NON_USER_TCP, USER_TCP }

enum class ClientPortPickingStrategy { ERROR_WHEN_BUSY, REASSIGN_WHEN_BUSY }

data class ClientPortAttributes(val preferredPortNumber: Int, val strategy: ClientPortPickingStrategy)

sealed class PortConfiguration {
  abstract class PerClientTcpForwarding : PortConfiguration() {
    @Volatile var serverSocketPortState: ServerSocketPortState = ServerSocketPortState.NotAssigned
  }
  /** A host port opened on the client. */
  class PerClientTcpDirectForwarding(val type: PortType, val clientPortAttributes: ClientPortAttributes?) : PerClientTcpForwarding()
  /** A client port opened on the host. */
  class PerClientTcpReversedForwarding : PerClientTcpForwarding()
}

fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = this is PortConfiguration.PerClientTcpDirectForwarding

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = this is PortConfiguration.PerClientTcpReversedForwarding

interface ForwardedPortListener {
  fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState)
}

class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val keys: Set<String>) {
  private val listeners = CopyOnWriteArrayList<ForwardedPortListener>()

  fun addPortListener(parentDisposable: Disposable, listener: ForwardedPortListener) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** The client's answer for a per-client port. */
  fun changeState(state: ServerSocketPortState) {
    (configuration as PortConfiguration.PerClientTcpForwarding).serverSocketPortState = state
    listeners.forEach { it.stateChanged(this, state) }
  }
}

@Service
class PerClientPortForwardingManager {
  var isPortForwardingEnabled = true
  val ports = CopyOnWriteArrayList<ForwardedPort>()

  fun getPorts(targetPort: Int): List<ForwardedPort> = ports.filter { it.targetPortNumber == targetPort }

  fun forwardPort(httpPort: Int, type: PortType, keys: Set<String>, clientPortAttributes: ClientPortAttributes? = null): ForwardedPort =
    ForwardedPort(httpPort, PortConfiguration.PerClientTcpDirectForwarding(type, clientPortAttributes), keys).also { ports.add(it) }

  fun removePort(port: ForwardedPort) { ports.remove(port) }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      session.getService(PerClientPortForwardingManager::class.java)!!
  }
}
