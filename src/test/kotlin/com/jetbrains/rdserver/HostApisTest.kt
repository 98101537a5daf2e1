package com.jetbrains.rdserver

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.platform.split.connection.protocol.channel.frame.SystemFrame
import com.intellij.platform.split.connection.protocol.transport.creator.Transport
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.sshAgentProxyModel
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentProxy
import com.jetbrains.rdserver.ide.BackendHostIdeInfoApi
import com.jetbrains.rdserver.sshAgentProxy.SshAgentConnectionOverProtocol
import com.jetbrains.rdserver.startup.receiveTransportIndexFrame
import fleet.rpc.remoteApiDescriptor
import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostApisTest {
  private val booted = bootHost()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `the host IDE info API is registered by its provider`() {
    assertTrue(RemoteApiProvider.resolve(remoteApiDescriptor<HostIdeInfoApi>()) is BackendHostIdeInfoApi)
  }

  @Test
  fun `agent requests go to the client through the model and return its answers`() {
    val model = booted.session.protocol.sshAgentProxyModel
    model.requestIdentities.set { listOf(SshKeyIdentity(byteArrayOf(1), "client key")) }
    model.signRequest.set { SignRequestResult(it.data.reversedArray()) }
    val connection = SshAgentConnectionOverProtocol(model, RpcTimeouts(200, 5000))
    assertEquals("client key", connection.requestIdentities(RequestIdentitiesArg()).single().comment)
    assertArrayEquals(byteArrayOf(3, 2), connection.sign(SignRequestArg(byteArrayOf(1), byteArrayOf(2, 3), 0)).signature)
  }

  @Test
  fun `a launched process gets SSH_AUTH_SOCK at the forwarding socket when there is one, else keeps its own`() {
    fun authSock() = GeneralCommandLine("sh", "-c", "printf %s \"\$SSH_AUTH_SOCK\"").createProcess().inputStream.readBytes().decodeToString()
    assertEquals(System.getenv("SSH_AUTH_SOCK") ?: "", authSock())
    try {
      SshAgentProxy.getInstance().forwardingSocket = Path.of("/tmp/forwarding.sock")
      assertEquals("/tmp/forwarding.sock", authSock())
    }
    finally {
      SshAgentProxy.getInstance().forwardingSocket = null
    }
  }

  @Test
  fun `the transport index frame is the system frame the transport delivers`() = runBlocking {
    val transport = Transport()
    val frame = SystemFrame(byteArrayOf(7))
    val received = async { receiveTransportIndexFrame(TransportInfo(transport)) }
    transport.received(frame)
    transport.received(SystemFrame(byteArrayOf(8)))
    assertSame(frame, received.await())
  }
}
