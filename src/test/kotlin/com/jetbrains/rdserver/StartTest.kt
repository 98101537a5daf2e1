/*
 * Checks host startup end to end. After bootHost, the app runs in remote-dev host mode with the
 * host's font layout service and progress listener, the project is open, and a controller session
 * is attached to it. Terminating the session lifetime disconnects the controller and removes its
 * app session.
 */
package com.jetbrains.rdserver

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.lux.services.LuxFontLayoutService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
  @Test
  fun `start runs a remote-dev host, loads the descriptor, opens the project and connects a controller until its lifetime ends`() {
    val booted = bootHost()
    assertTrue(AppMode.isRemoteDevHost())
    assertTrue(FontLayoutService.getInstance() is LuxFontLayoutService)
    // The listener is matched by class name, because plug-in manager listeners are compared by
    // their listenerClass string.
    assertTrue(PluginManagerCore.listeners.any { it.listenerClass == BackendProgressManagerListener::class.java.name })
    assertTrue(booted.project in ProjectManager.getInstance().openProjects)
    assertTrue(booted.session.isController)
    // The project-level session for the controller's client id must belong to the same app session
    // the boot returned.
    assertEquals(booted.session, ClientSessionsManager.getProjectSession(booted.project, booted.session.clientId)?.appSession)
    // The connected property is kept so its value can be read again after the session ends.
    val connected = booted.session.isConnected()
    assertTrue(connected.value)
    booted.sessionLifetime.terminate()
    assertFalse(connected.value)
    // After termination, the app session can no longer be found by the controller's client id.
    assertEquals(null, ClientSessionsManager.getAppSession(booted.session.clientId))
  }
}
