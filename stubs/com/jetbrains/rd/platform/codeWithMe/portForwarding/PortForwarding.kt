// Stand-in for the host platform's port forwarding: port types and directions, the
// configurations of a forwarded port, the forwarded port with its presentation and port
// listeners, forwarding results and the per-client port topic.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class PortType { TCP, NON_USER_TCP }

enum class PortDirectionType { DIRECT, REVERSED }

abstract class PortConfiguration {
  /** A TCP port forwarded (by the global manager: for every client). */
  open class TcpForwarding(val type: PortType) : PortConfiguration()

  /** A TCP port forwarded for one client, with the state of the server socket bound for it. */
  abstract class PerClientTcpForwarding(type: PortType) : TcpForwarding(type) {
    @Volatile var serverSocketPortState: ServerSocketPortState = ServerSocketPortState.NotAssigned
  }
  /** A host port opened on the client. */
  class PerClientTcpDirectForwarding(type: PortType, val clientPortAttributes: ClientPortAttributes? = null) : PerClientTcpForwarding(type)
  /** A client port opened on the host. */
  class PerClientTcpReversedForwarding(type: PortType = PortType.TCP) : PerClientTcpForwarding(type)

  /** A port exposed at a URL. */
  interface UrlExposure {
    val exposedUrl: String
  }
}

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

@JvmName("isExposedPortExt")
fun PortConfiguration.isExposedPort(): Boolean = isExposedPort(this)

val PortConfiguration.isExposedPort: Boolean @JvmName("getIsExposedPort") get() = isExposedPort(this)

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientTcpReversedForwarding

@JvmName("isPerClientReversedForwardedPortExt")
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)

fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = this is PortConfiguration.PerClientTcpDirectForwarding

/** Forwarded (globally or for a client) rather than exposed. */
val PortConfiguration.isForwardedPort: Boolean get() = this is PortConfiguration.TcpForwarding

class ForwardedPortPresentation {
  var name: String? = null
  var description: String? = null
  var isReadOnly: Boolean = false
  var icon: Icon? = null
  var tooltip: String? = null
}

interface ForwardedPortListener {
  fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState)
}

class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val labels: Set<String>) {
  val presentation = ForwardedPortPresentation()
  private val listeners = CopyOnWriteArrayList<ForwardedPortListener>()

  fun addPortListener(parentDisposable: Disposable, listener: ForwardedPortListener) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** The client's answer for a per-client port: kept in its configuration and told to the port listeners. */
  fun changeState(state: ServerSocketPortState) {
    (configuration as PortConfiguration.PerClientTcpForwarding).serverSocketPortState = state
    listeners.forEach { it.stateChanged(this, state) }
  }

  override fun toString() = "ForwardedPort($targetPortNumber, ${configuration.javaClass.simpleName})"
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()
  class Error(val message: String) : PortForwardingResult()
}

enum class ClientPortPickingStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

data class ClientPortAttributes(val preferredPortNumber: Int, val strategy: ClientPortPickingStrategy)

/** Told on the application's message bus of the ports a client session's manager adds, removes or sees change state. */
interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}

  companion object {
    @JvmField val TOPIC = Topic("PerClientPortListener", PerClientPortListener::class.java)
  }
}
