/*
 * Tests per-project persistence of forwarded ports and how saved ports drive the application-wide
 * forwarding manager. forward opens a TCP port through the booted session's per-client manager and
 * expects success; persisted returns a project's persistent manager; globallyForwarded counts the
 * global entries for one port. Saving and removing take effect asynchronously, so tests poll with
 * waitFor, or sleep briefly before asserting that nothing more changed. tearDown switches the
 * persistence registry flag back on.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import com.jetbrains.rdserver.waitFor
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingPersistenceTest {
  private val booted = bootHost()
  private val global = GlobalPortForwardingManager.getInstance()

  @AfterEach
  fun tearDown() {
    // Reset because one test turns persistence off, and leaving it off would stop later tests from
    // storing ports.
    Registry.get("rdserver.portForwarding.persist.ports").setValue(true)
    booted.sessionLifetime.terminate()
  }

  private fun persisted(project: Project) = PerProjectPortForwardingPersistentManager.getInstance(project)

  private fun forward(port: Int, direction: PortDirectionType = PortDirectionType.DIRECT): ForwardedPort =
    (PerClientPortForwardingManager.getInstance(booted.session).tryForwardPort(port, PortType.TCP, direction, emptySet(), null) {
      name = "web"
    } as PortForwardingResult.Success).port

  private fun globallyForwarded(port: Int) = global.getPorts(port).size

  @Test
  fun `a port saved by two projects is forwarded once and unforwarded when the last one removes it`() {
    val other = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("other").toString())
    val port = forward(41001)
    // The same port is saved twice in this project and once in another, yet it must end up
    // forwarded globally just once.
    persisted(booted.project).savePortPerProject(port)
    waitFor { persisted(booted.project).getState().ports.containsKey(41001) }
    persisted(booted.project).savePortPerProject(port)
    persisted(other).savePortPerProject(port)
    waitFor { persisted(other).getState().ports.containsKey(41001) && globallyForwarded(41001) == 1 }
    // The pause gives any extra asynchronous forwarding time to happen before the count is checked
    // to still be 1.
    Thread.sleep(200)
    // Stored once per port number: 41001, TCP, name "web", an empty description and the last field
    // false.
    assertEquals(mapOf(41001 to ForwardedPortInfo(41001, PortType.TCP, "web", "", false)), persisted(booted.project).getState().ports)
    assertEquals(1, globallyForwarded(41001))

    // Removing the port from the first project keeps the global entry, since the other project
    // still saves it; removal from the other project drops the count to 0.
    persisted(booted.project).removeProjectPort(port)
    Thread.sleep(200)
    assertEquals(1, globallyForwarded(41001))
    persisted(other).removeProjectPort(port)
    waitFor { globallyForwarded(41001) == 0 }
    ProjectManager.getInstance().closeAndDispose(other)
  }

  @Test
  fun `exposed and reversed ports are never stored, nor anything when persisting is off`() {
    // An exposed port is built directly from a URL configuration, while the reversed one is really
    // forwarded; neither may be stored.
    persisted(booted.project).savePortPerProject(ForwardedPort(41011, UrlExposureConfigurationImpl("host:41011"), emptySet()))
    persisted(booted.project).savePortPerProject(forward(41012, PortDirectionType.REVERSED))
    Registry.get("rdserver.portForwarding.persist.ports").setValue(false)
    // With persistence off, a direct port is not stored, and the per-client forward alone leaves
    // its global count at 0.
    persisted(booted.project).savePortPerProject(forward(41013))
    Thread.sleep(200)
    assertTrue(persisted(booted.project).getState().ports.isEmpty())
    assertEquals(0, globallyForwarded(41013))
  }

  @Test
  fun `a loaded state forwards its ports in the valid range until the project closes`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("loaded").toString())
    val state = PerProjectPortForwardingPersistentManager.PersistentPortForwardingState()
    // 70000 is above the largest TCP port number, 65535, so it stays in the state but is never
    // forwarded.
    for (port in listOf(41021, 41022, 70000)) state.ports[port] = ForwardedPortInfo(port, PortType.TCP, "p$port", "", false)
    persisted(project).loadState(state)
    waitFor { globallyForwarded(41021) == 1 && globallyForwarded(41022) == 1 }
    assertEquals(0, globallyForwarded(70000))

    // Closing the project unforwards every port its loaded state had forwarded.
    ProjectManager.getInstance().closeAndDispose(project)
    waitFor { globallyForwarded(41021) == 0 && globallyForwarded(41022) == 0 }
  }
}
