package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol

object PortForwardingSessionUtils {
  /**
   * A port forwarding session for [processHandler]'s process, shown to the client under [label];
   * it ends with [lifetime]. Null when the client has port forwarding off or the lifetime is over.
   */
  fun setupPortForwardingSession(lifetime: Lifetime, appSession: ClientAppSession, processHandler: ProcessHandler, label: String): SessionPortForwarding? {
    if (!appSession.protocol.clientPermissionsModel.portForwarding.value) return null
    val session = SessionPortForwarding(label)
    if (!lifetime.onTerminationIfAlive { session.sessionEnded.fire(Unit) }) return null
    return session
  }
}
