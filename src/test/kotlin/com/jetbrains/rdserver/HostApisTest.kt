/*
 * Boots a remote-dev host for each test instance and ends its controller session after each test,
 * so every test starts from a freshly connected controller. The tests check three things. The host
 * IDE info remote API resolves to its backend implementation. The SSH agent proxy forwards both
 * process environments and agent requests to the controller only while its session lives. The
 * transport index frame is the first system frame a transport delivers, even when a later one
 * follows.
 */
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
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentProxy
import com.jetbrains.rdserver.ide.BackendHostIdeInfoApi
import com.jetbrains.rdserver.startup.receiveTransportIndexFrame
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostApisTest {
  /**
   * JUnit builds a new instance for each test method by default, so each test boots its own host;
   * tearDown terminates that host's session lifetime.
   */
  private val booted = bootHost()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `the host IDE info API is registered by its provider`() {
    // The descriptor is looked up through the provider registry, and the test expects the backend
    // class rather than any client-side implementation.
    assertTrue(RemoteApiProvider.resolve(remoteApiDescriptor<HostIdeInfoApi>()) is BackendHostIdeInfoApi)
  }

  @Test
  fun `while the controller is connected, launched processes get the forwarding socket and agent requests get its answers, after it they keep their own`() {
    val model = booted.session.protocol.sshAgentProxyModel
    // Stands in for the controller's agent: listing identities answers one key whose comment is
    // "client key".
    model.requestIdentities.set { listOf(SshKeyIdentity(byteArrayOf(1), "client key")) }
    // Signing answers the request data reversed, so data (2, 3) comes back as the signature (3,
    // 2).
    model.signRequest.set { SignRequestResult(it.data.reversedArray()) }
    val proxy = SshAgentProxy.getInstance()
    // Launches a shell that prints SSH_AUTH_SOCK with printf %s, which adds no trailing newline,
    // so the output can be compared to a path exactly.
    fun authSock() = GeneralCommandLine("sh", "-c", "printf %s \"\$SSH_AUTH_SOCK\"").createProcess().inputStream.readBytes().decodeToString()
    assertEquals(proxy.forwardingSocket!!.toString(), authSock())
    assertEquals("client key", proxy.requestIdentities(RequestIdentitiesArg()).single().comment)
    // The second argument of SignRequestArg is the data the handler reverses: (2, 3) turns into
    // (3, 2).
    assertArrayEquals(byteArrayOf(3, 2), proxy.sign(SignRequestArg(byteArrayOf(1), byteArrayOf(2, 3), 0)).signature)

    // Ending the controller's session mid-test checks that the proxy lets go of the forwarding
    // socket and restores the environment.
    booted.sessionLifetime.terminate()
    assertNull(proxy.forwardingSocket)
    // Once disconnected, a launched process sees the host's own SSH_AUTH_SOCK, or an empty string
    // when the host has none set.
    assertEquals(System.getenv("SSH_AUTH_SOCK") ?: "", authSock())
  }

  @Test
  fun `the transport index frame is the system frame the transport delivers`() = runBlocking {
    val transport = Transport()
    val frame = SystemFrame(byteArrayOf(7))
    // async inside runBlocking is only dispatched once the test coroutine suspends, so both frames
    // below arrive before the receiver starts running.
    val received = async { receiveTransportIndexFrame(TransportInfo(transport)) }
    transport.received(frame)
    transport.received(SystemFrame(byteArrayOf(8)))
    // assertSame checks identity: the first delivered frame (7) must be returned, not an equal
    // copy and not the later frame (8).
    assertSame(frame, received.await())
  }
}
