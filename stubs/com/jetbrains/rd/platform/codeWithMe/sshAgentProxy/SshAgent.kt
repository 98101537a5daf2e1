// Stand-in for the host platform: an SSH agent connection, and the host's agent proxy that
// serves local processes a forwarding socket (it holds the path of the socket it was given,
// none at first).
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import java.nio.file.Path

interface SshAgentConnection {
  fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity>
  fun sign(request: SignRequestArg): SignRequestResult
}

@Service
class SshAgentProxy {
  @Volatile var forwardingSocket: Path? = null

  companion object {
    @JvmStatic fun getInstance(): SshAgentProxy = service()
  }
}
