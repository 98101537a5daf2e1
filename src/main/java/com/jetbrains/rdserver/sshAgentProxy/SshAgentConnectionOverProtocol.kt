/*
 * Implements the SSH agent connection by sending identity and signing requests over the protocol
 * model. Each method hands its argument to the matching model call with the shared timeouts and
 * returns the reply.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection

internal class SshAgentConnectionOverProtocol(
  val model: SshAgentProxyModel,
  private val timeouts: RpcTimeouts,
) : SshAgentConnection {
  /**
   * sync blocks the calling thread until the reply arrives or the timeouts run out.
   */
  override fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity> =
    model.requestIdentities.sync(request, timeouts)

  override fun sign(request: SignRequestArg): SignRequestResult =
    model.signRequest.sync(request, timeouts)
}
