/*
 * Drives the unattended host control model and its remote control session from the booted session
 * and checks the effect on host state. Covered are exit requests, UI scale, theme and font, editor
 * color scheme, keymap, modality, licensing, and the built-in server port with its forwarding, all
 * of which must be put back when the session lifetime ends. Other tests cover new UI and compact
 * mode across two controllers, URLs and register data sent to the controller, and guest admission
 * decided by the controller. Each test ends the session lifetime and closes the booted project.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.UIDensity
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.util.asCompletableFuture
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.waitFor
import com.jetbrains.rdserver.startup.SecureClientData
import example.connectClient
import java.awt.EventQueue
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JFrame
import javax.swing.JPanel
import org.jetbrains.builtInWebServer.BuiltInServerOptions
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UnattendedHostRemoteControlTest {
  private val booted = bootHost()
  private val control = booted.session.protocol.getCodeWithMeUnattendedHostControlModel()
  /**
   * The remote control session is read once at construction, and tests fire its signals directly
   * as the controller would.
   */
  private val remote = control.session.value
  private val handler = UnattendedHostRemoteControlHandler.getInstance()

  @AfterEach
  fun tearDown() {
    booted.sessionLifetime.terminate()
    ProjectManager.getInstance().closeAndDispose(booted.project)
  }

  /**
   * Builds a scheme with one attribute and one color. The same font preferences serve editor and
   * console, with an uninstalled second family that the applied scheme drops.
   */
  private fun scheme(name: String) = RemoteControlEditorColorScheme(name, false, listOf("KEYWORD" to RdTextAttributes(RdColor(-1), null, 1)),
    listOf(RemoteControlColor("CARET", null, RdColor(-16777216))), RemoteControlFontPreferences(listOf("Dialog", "NoSuchFont"), 14f).let { RemoteControlFontsRelatedOptions(it, it) })

  @Test
  fun `shutdown and restart requests exit the application`() {
    val before = booted.application.exitRequests.size
    control.backendShouldShutdown.fire(Unit)
    control.backendShouldRestart.fire(Unit)
    EventQueue.invokeAndWait {}
    // Shutdown and restart each add one exit request, differing only in the last flag, which is
    // true for restart.
    assertEquals(listOf(Triple(true, true, false), Triple(true, true, true)), booted.application.exitRequests.drop(before))
  }

  @Test
  fun `controller settings are applied and put back when the session ends`() {
    val ui = UISettings.getInstance()
    val colors = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
    val keymaps = KeymapManagerEx.getInstanceEx()
    val defaultKeymap = keymaps.activeKeymap
    val hostLaf = LafManager.getInstance().currentUIThemeLookAndFeel
    val synced = booted.session.protocol.getSyncedSettingsModel()
    assertEquals(ExperimentalUI.isNewUI(), synced.isNewUiEnabledOnBackend.value)

    synced.ideScaleOnBackend.set(1.5f)
    assertEquals(1.5f, ui.ideScale)
    val uiUpdates = AtomicInteger()
    // The panel counts updateUI calls. The frame must get a Lux adapter before the theme is sent
    // so the update reaches it.
    val frame = JFrame().apply { add(object : JPanel() { override fun updateUI() { super.updateUI(); uiUpdates.incrementAndGet() } }) }
    EventQueue.invokeAndWait { frame.isVisible = true }
    waitFor { LuxHostService.getInstance().getAdapterByWindow(frame) != null }
    uiUpdates.set(0)
    remote.setHostTheme.fire(RemoteControlUiTheme("custom", "{}", "Dialog", 15f, null))
    // Applying a theme updates the open window's component tree exactly once.
    assertEquals(1, uiUpdates.get())
    EventQueue.invokeAndWait { frame.dispose() }
    assertEquals("Dialog" to 15f, ui.fontFace to ui.fontSize2D)
    assertTrue(ui.overrideLafFonts)
    // The controller's theme is installed as a temporary theme, and its font overrides the host
    // font.
    assertEquals("Temporary host theme", LafManager.getInstance().currentUIThemeLookAndFeel?.id)
    // A family that is not installed falls back to the look and feel's default font family,
    // keeping the requested size.
    remote.setHostTheme.fire(RemoteControlUiTheme("custom", "{}", "NoSuchFont", 16f, null))
    val laf = LafManager.getInstance() as LafManagerImpl
    val font = laf.defaultFont!!
    assertEquals(font.family to 16f, ui.fontFace to ui.fontSize2D)
    // Even with no default font set, the family stays the one applied before and only the size
    // changes to 17.
    laf.defaultFont = null
    remote.setHostTheme.fire(RemoteControlUiTheme("custom", "{}", "NoSuchFont", 17f, null))
    laf.defaultFont = font
    assertEquals(font.family to 17f, ui.fontFace to ui.fontSize2D)

    remote.setHostEditorColorScheme.fire(scheme("Mine"))
    val temp = colors.activeScheme as EditorColorsSchemeImpl
    // Client schemes are stored under a _@client_ prefix with Default as parent, and only
    // installed font families are kept.
    assertEquals("_@client_Mine", temp.name)
    assertEquals("Default", temp.parent?.name)
    assertEquals(listOf("Dialog"), temp.fontPreferences?.families)

    remote.setHostKeymap.fire(RemoteControlKeymap("Child", "<keymap/>", RemoteControlKeymap("Parent", "<keymap/>", null)))
    val child = keymaps.activeKeymap as RemoteKeymapImpl
    // The keymap chain runs child to parent and ends at the host keymap that was active before.
    assertEquals(listOf("Child", "Parent", defaultKeymap.name), generateSequence<KeymapImpl>(child) { it.parent }.map { it.name }.toList())
    // Selecting the host keymap by name restores that exact instance and removes the client
    // keymaps.
    remote.setHostKeymap.fire(RemoteControlKeymap(defaultKeymap.name, "", null))
    assertSame(defaultKeymap, keymaps.activeKeymap)
    assertNull(keymaps.getKeymap("Child"))

    // Two pushes and one pop leave one modal entity, and popping more than was pushed ends at
    // none. The last push is left open for session end to undo.
    repeat(2) { remote.forcePushModality.fire(Unit) }
    remote.forcePopModality.fire(Unit)
    assertEquals(1, LaterInvocator.getCurrentModalEntities().size)
    repeat(2) { remote.forcePopModality.fire(Unit) }
    assertFalse(LaterInvocator.isInModalContext())
    remote.forcePushModality.fire(Unit)

    control.licensingFacadeJson.fire("""{"licensedTo":"Ann"}""")
    assertEquals("Ann", LicensingFacade.getInstance()?.licensedTo)

    val server = remote.hostBuiltInServer.value
    // The state is requested as a task and waited on. It reports the configured port and two true
    // flags.
    val state = server.getHostBuiltInServerState.start(Unit).asCompletableFuture().get()
    assertEquals(BuiltInServerState(BuiltInServerOptions.getInstance().builtInServerPort, true, true), state)
    // A free port is found by binding port 0 and closing the socket. Setting it moves the server
    // and forwards the port for this client with the same preferred number.
    val port = ServerSocket(0).use { it.localPort }
    server.setHostPort.fire(port)
    assertEquals(port to port, BuiltInServerManager.getInstance().port to BuiltInServerOptions.getInstance().builtInServerPort)
    val forwarded = PerClientPortForwardingManager.getInstance(booted.session).getPorts(port).single()
    assertEquals(port, (forwarded.configuration as PortConfiguration.PerClientTcpDirectForwarding).clientPortAttributes?.preferredPortNumber)

    // Putting settings back at session end must schedule exactly one save.
    val saves = SaveAndSyncHandler.getInstance().scheduled.size
    booted.sessionLifetime.terminate()
    // Everything below is checked right after the session lifetime ends, including the built-in
    // server port.
    assertEquals(1f to 13f, ui.ideScale to ui.fontSize2D)
    assertSame(hostLaf, LafManager.getInstance().currentUIThemeLookAndFeel)
    assertEquals("Default", colors.currentSchemeName)
    assertTrue(colors.allSchemes.none { it.name.startsWith("_@client_") })
    assertSame(defaultKeymap, keymaps.activeKeymap)
    assertEquals(saves + 1, SaveAndSyncHandler.getInstance().scheduled.size)
    assertNull(LicensingFacade.getInstance())
    assertFalse(LaterInvocator.isInModalContext())
    assertEquals(63342 to 63342, BuiltInServerManager.getInstance().port to BuiltInServerOptions.getInstance().builtInServerPort)
  }

  @Test
  fun `new UI follows the controller and enables compact mode`() {
    booted.session.protocol.getSyncedSettingsModel().isNewUiEnabledOnBackend.set(true)
    assertTrue(ExperimentalUI.isNewUI())
    remote.setCompactMode.fire(true)
    // The first controller's compact mode request leaves density at default. The second
    // controller's request applies it, and it is reverted when that controller's lifetime ends.
    assertEquals(UIDensity.DEFAULT, UISettings.getInstance().uiDensity)
    val lifetime = LifetimeDefinition()
    val second = connectClient(booted.project, "controller-new-ui", ClientType.CONTROLLER, lifetime)
    second.protocol.getCodeWithMeUnattendedHostControlModel().session.value.setCompactMode.fire(true)
    assertEquals(UIDensity.COMPACT, UISettings.getInstance().uiDensity)
    lifetime.terminate()
    assertEquals(UIDensity.DEFAULT, UISettings.getInstance().uiDensity)
    // New UI is switched off again so later tests start from the classic UI.
    ExperimentalUI.setNewUI(false)
  }

  @Test
  fun `URLs and register data reach the control session`() {
    val sent = ArrayList<Any>()
    remote.openUrl.advise(booted.sessionLifetime) { sent.add(it) }
    remote.register.advise(booted.sessionLifetime) { sent.add(it) }
    EventQueue.invokeAndWait {
      // Both calls run on the EDT. The URL is sent tagged with the project's id.
      handler.openUrlOnController(booted.project, "https://example.org")
      handler.register(RemoteRegisterData("{}"))
    }
    assertEquals(listOf(OpenUrlParameters(booted.project.rdProjectId, "https://example.org"), RemoteRegisterData("{}")), sent)
    // The same register call made off the EDT throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { handler.register(RemoteRegisterData("{}")) }
  }

  @Test
  fun `guests are asked of the controller, which can kick them`() {
    // Other open projects are closed so only the booted project remains open.
    ProjectManager.getInstance().openProjects.filter { it != booted.project }.forEach { ProjectManager.getInstance().closeAndDispose(it) }
    val guestLifetime = LifetimeDefinition()
    val guest = connectClient(booted.project, "guest", ClientType.GUEST, guestLifetime)
    val data = SecureClientData("Bob", guest.clientId, "AB:CD")
    // Admission is asked under the host session's client id and blocks on the returned future.
    fun accept() = ClientId.withClientId(booted.session.clientId) { handler.shouldAcceptGuest(booted.project, data).get() }
    val asked = ArrayList<RemoteControlGuestJoinRequest>()
    remote.acceptGuest.set { _, request -> asked.add(request); RdTask.fromResult(request.userName == "Bob") }

    // With the registry flag off the guest is declined, and the asked list later holds only one
    // request, from the accepted call.
    assertEquals(ClientAcceptState.Declined, accept())
    Registry.get("remotedev.allow.cwm.guests").setValue(true)
    assertEquals(ClientAcceptState.Accepted, accept())
    assertEquals(listOf("Bob" to "guest"), asked.map { it.userName to it.clientIdValue })
    // The request carries the user name, the guest's client id and a six-character pin.
    assertEquals(6, asked.single().pin.length)

    remote.kickUser.fire(RemoteControlKickUser(RemoteControlUserId("guest")))
    // Kicking by client id disconnects the guest.
    assertFalse(guest.isConnected().value)
    booted.sessionLifetime.terminate()
    // Once the controller session has ended, the guest is declined even with the flag on.
    assertEquals(ClientAcceptState.Declined, handler.shouldAcceptGuest(booted.project, data).get())
    // The flag is reset so later tests start with guests disallowed.
    Registry.get("remotedev.allow.cwm.guests").setValue(false)
  }
}
