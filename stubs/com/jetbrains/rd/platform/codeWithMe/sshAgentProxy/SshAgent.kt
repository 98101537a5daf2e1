// Stand-in for the host platform: an SSH agent connection, and the host's agent proxy. While it
// holds a connection it offers local processes a forwarding socket path and passes agent requests
// to that connection; it holds none at first.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Path

interface SshAgentConnection {
  fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity>
  fun sign(request: SignRequestArg): SignRequestResult
}

@Service
class SshAgentProxy {
  @Volatile private var connection: SshAgentConnection? = null

  val forwardingSocket: Path? get() = if (connection != null) Path.of(System.getProperty("java.io.tmpdir"), "ssh-agent-forwarding-${ProcessHandle.current().pid()}.sock") else null

  /** Holds [connection] while [lifetime] lives. */
  fun forwardTo(lifetime: Lifetime, connection: SshAgentConnection) {
    lifetime.bracketIfAlive({ this.connection = connection }, { if (this.connection === connection) this.connection = null })
  }

  fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity> = held().requestIdentities(request)

  fun sign(request: SignRequestArg): SignRequestResult = held().sign(request)

  private fun held() = checkNotNull(connection) { "No SSH agent connection" }

  companion object {
    @JvmStatic fun getInstance(): SshAgentProxy = service()
  }
}
