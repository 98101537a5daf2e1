/*
 * Gives the host's SSH agent proxy a way to reach the controller's SSH agent once the controller's
 * app session starts. The proxy gets the session's lifetime and a connection built on that
 * session's protocol model.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.sshAgentProxyModel
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentProxy
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

/** Hands the host's agent proxy a connection to the controller's SSH agent for the session's lifetime. */
internal class SshAgentForwardingSessionListener : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Guests and any other non-controller sessions get no agent forwarding, so only the
    // controller's agent is ever reached.
    if (!session.isController) return
    // The connection wraps this session's sshAgentProxyModel with the timeouts as written, and the
    // proxy receives the session lifetime alongside it.
    SshAgentProxy.getInstance().forwardTo(lifetime, SshAgentConnectionOverProtocol(session.protocol.sshAgentProxyModel, RpcTimeouts(1_000, 30_000)))
  }
}
