package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CompletableDeferred

object PortForwardingSessionUtils {
  /**
   * A port forwarding session for [processHandler]'s process, shown to the client under [label];
   * it ends with [lifetime]. Null when the client has port forwarding off or the lifetime is over.
   * While it lasts, each port the process (if it has a pid) starts listening on is forwarded for
   * the client, until [lifetime] ends.
   */
  fun setupPortForwardingSession(lifetime: Lifetime, appSession: ClientAppSession, processHandler: ProcessHandler, label: String): SessionPortForwarding? {
    if (!appSession.protocol.clientPermissionsModel.portForwarding.value) return null
    val session = SessionPortForwarding(label)
    if (!lifetime.onTerminationIfAlive { session.sessionEnded.fire(Unit) }) return null
    val manager = PerClientPortForwardingManager.getInstance(appSession)
    val portHandler = ListeningPortHandler { port ->
      manager.forwardPort(port, PortType.TCP, setOf(label))?.let { lifetime.onTermination { manager.removePort(it) } }
    }
    processHandler.addProcessListener(PortForwardingProcessListener(lifetime, CompletableDeferred(processHandler.pid), portHandler))
    return session
  }
}
