/*
 * Checks how URLs opened on the host reach the controller: the UrlOpener extensions forward
 * localhost ports through the client's port-forwarding manager and send the URL, ports replaced,
 * on the control model's openUrl signal, which init collects into opened. It also checks that
 * closing a project fires closingProjectBeforeSave only while a registry key is on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.browsers.UrlOpener
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.getCodeWithMeUnattendedHostControlModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.core.protocolModel
import java.awt.EventQueue
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UnattendedHostUrlOpenerTest {
  private val booted = bootHost()
  private val opened = ArrayList<String>()
  private val ports = PerClientPortForwardingManager.getInstance(booted.session)

  init {
    booted.session.protocol.getCodeWithMeUnattendedHostControlModel().session.value.openUrl.advise(booted.sessionLifetime) { opened.add(it.url) }
  }

  @AfterEach
  fun tearDown() {
    // Ending the session lifetime also drops the openUrl subscription. The last test closes the
    // project itself, hence the isDisposed check.
    booted.sessionLifetime.terminate()
    if (!booted.project.isDisposed) ProjectManager.getInstance().closeAndDispose(booted.project)
  }

  /**
   * True when any UrlOpener extension claims the URL.
   */
  private fun open(url: String) = UrlOpener.EP_NAME.extensionList.any { it.openUrl(WebBrowser("browser"), url, booted.project) }

  /**
   * Runs the state change on the event thread and waits, so any URL sent in reaction is in opened
   * before the next assertion.
   */
  private fun assign(port: ForwardedPort, state: ServerSocketPortState) = EventQueue.invokeAndWait { port.changeState(state) }

  @Test
  fun `localhost ports are forwarded and replaced before the URL goes to the controller`() {
    assertTrue(open("http://localhost:3000/app?redirect=http://localhost:4000/cb"))
    // Nothing is sent while a port still waits for its assignment.
    assertEquals(emptyList<String>(), opened)
    assign(ports.getPorts(3000).single(), ServerSocketPortState.NotAssigned)
    // Worked case: 3000 becomes 7000 and 4000 becomes 7001, including the one in the query, before
    // the single send.
    assign(ports.getPorts(3000).single(), ServerSocketPortState.Assigned(7000))
    assign(ports.getPorts(4000).single(), ServerSocketPortState.Assigned(7001))
    assertEquals(listOf("http://localhost:7000/app?redirect=http://localhost:7001/cb"), opened)

    // 3000 is already assigned, so this URL goes out at once.
    assertTrue(open("http://localhost:3000/again"))
    assertEquals("http://localhost:7000/again", opened.last())
    ports.ports.add(ForwardedPort(5000, PortConfiguration.PerClientTcpReversedForwarding(), emptySet()))
    // A reversed-forwarding port added by hand, the built-in server's port and a remote host are
    // all expected to pass unchanged.
    assertTrue(open("http://127.0.0.1:5000/"))
    assertEquals("http://127.0.0.1:5000/", opened.last())
    assertTrue(open("http://localhost:${BuiltInServerManager.getInstance().port}/api"))
    assertEquals("http://localhost:${BuiltInServerManager.getInstance().port}/api", opened.last())
    assertTrue(open("https://example.org/page"))
    assertEquals("https://example.org/page", opened.last())
  }

  @Test
  fun `URLs that cannot be forwarded, or with no controller, are not opened`() {
    assertFalse(open("http://localhost/no-port"))
    assertTrue(open("http://localhost:3001/"))
    val port = ports.getPorts(3001).single()
    // A failed assignment removes the port, and the URL is never sent.
    assign(port, ServerSocketPortState.FailedToAssign("busy"))
    assertTrue(ports.getPorts(3001).isEmpty())
    assertEquals(emptyList<String>(), opened)
    booted.sessionLifetime.terminate()
    assertTrue(ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).isEmpty())
    // With no controller session left, no opener claims the URL.
    assertFalse(open("https://example.org"))
  }

  @Test
  fun `closing a project tells the controller before save when the registry key is on`() {
    val closing = ArrayList<String>()
    val other = ProjectManager.getInstance().loadAndOpenProject(booted.project.basePath + "-other")
    for (project in listOf(booted.project, other)) {
      val model = ClientSessionsManager.getProjectSession(project, booted.session.clientId)!!.protocolModel
      model.closingProjectBeforeSave.advise(booted.sessionLifetime) { closing.add(project.name) }
    }
    ProjectManager.getInstance().closeAndDispose(other)
    Registry.get("editor.rd.reopen.editors.on.frontend").setValue(true)
    ProjectManager.getInstance().closeAndDispose(booted.project)
    Registry.get("editor.rd.reopen.editors.on.frontend").setValue(false)
    // Flushes events already queued on the event thread before checking.
    EventQueue.invokeAndWait {}
    // Only the project closed while the key was on is reported.
    assertEquals(listOf(booted.project.name), closing)
  }
}
