// Stand-in for the protocol models: SSH agent requests the host sends to the client's agent.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class RequestIdentitiesArg
class SshKeyIdentity(val keyBlob: ByteArray, val comment: String)
class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: Int)
class SignRequestResult(val signature: ByteArray)

class SshAgentProxyModel {
  val requestIdentities = RdCall<RequestIdentitiesArg, List<SshKeyIdentity>>()
  val signRequest = RdCall<SignRequestArg, SignRequestResult>()
}

val IProtocol.sshAgentProxyModel: SshAgentProxyModel get() = getOrCreateExtension(SshAgentProxyModel::class) { SshAgentProxyModel() }
