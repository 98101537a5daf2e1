/*
 * Checks the gateway control center: the tree GatewayControlCenterProvider builds and the tabs
 * that GatewayControlCenterTabProvider extensions build, looked up by title. all() flattens a
 * control tree so tests can pick controls by type or id, and press() fires a labelled button.
 * Tests steer the result through the tab and metric filter services, the application's internal
 * flag and a registry key; the filters are reset at the end of the tests that set them, the flag
 * and key in tearDown.
 */
package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.Restarter
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.diagnostics.BackendOptionsManipulator
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.unattendedHost.UnattendedHostRemoteControlHandler
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance.HeapMetricControlProvider
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance.MetricControlProviderFilter
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance.MetricControlProviderFilterCustomization
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilterCustomization
import com.jetbrains.rdserver.waitFor
import example.connectClient
import java.awt.datatransfer.DataFlavor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Every control in the tree under this one. */
fun BeControl.all(): Sequence<BeControl> = sequenceOf(this) + when (this) {
  is BeGrid -> items.value.asSequence().flatMap { it.all() }
  is BeMargin -> content.all()
  is BeScrollablePanel -> content.all()
  is BeCollapsiblePanel -> content.all()
  is BeTabbedControl -> tabs.asSequence().flatMap { it.content.all() }
  is BeExtensionButtonBox -> content.all() + button.all()
  is BeButton -> content.all()
  is BeTextControlWithLanguage -> textControl.all()
  else -> emptySequence()
}

/**
 * Buttons whose content is not a BeLabel never match; single throws when no button or more than
 * one has this label.
 */
fun BeControl.press(text: String) = all().filterIsInstance<BeButton>().single { (it.content as? BeLabel)?.text?.value == text }.pressed.fire(Unit)

class ControlCenterTest {
  private val booted = bootHost()
  // Owns the controls the tests build; terminated first in tearDown, before the session.
  private val lifetime = LifetimeDefinition()
  private val provider = service<GatewayControlCenterProvider>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
    booted.application.isInternal = false
    Registry.get("show.connected.clients.widget.tab").setValue(false)
  }

  // Builds the tab from the one extension with this title; single throws when none or several have
  // it.
  private fun tab(title: String) = GatewayControlCenterTabProvider.EP_NAME.extensionList.single { it.title == title }.getControl(lifetime, booted.project)

  @Test
  fun `the control shows the header and the tabs the filter passes`() {
    // The Property passed in GatewayAdditionalInfo is what the UsernameAndHost label shows.
    val control = provider.getControl(lifetime, GatewayAdditionalInfo(Property("me@there")), booted.project).all().toList()
    assertEquals("Host 1.0", control.filterIsInstance<BeHeader>().single().text)
    assertEquals("me@there", control.filterIsInstance<BeLabel>().single { it.controlId.value == "UsernameAndHost" }.text.value)
    // Default tabs in order; Connected Clients is absent while the internal flag and the registry
    // key are off.
    assertEquals(listOf("Output", "Performance", "Settings", "Ports"), control.filterIsInstance<BeTabbedControl>().single().tabs.map { it.title.value })
    assertTrue(provider.hostnameLong.startsWith(BackendUserSettings.getHostUserName() + "@"))

    service<GatewayControlCenterTabFilterCustomization>().filter.set(GatewayControlCenterTabFilter { it.title != "Output" })
    booted.application.isInternal = true
    Registry.get("show.connected.clients.widget.tab").setValue(true)
    val tabs = provider.getTabs(lifetime, booted.project, service<GatewayControlCenterTabFilterCustomization>().filter.value)
    // Output is filtered out, and internal mode with the key on adds Connected Clients between
    // Settings and Ports.
    assertEquals(listOf("Performance", "Settings", "Connected Clients", "Ports"), tabs.tabs.map { it.title.value })
    service<GatewayControlCenterTabFilterCustomization>().filter.set(GatewayControlCenterTabFilter { false })
    // A filter that rejects every tab leaves only the empty text.
    assertEquals("message.nothingToShow", provider.getTabs(lifetime, booted.project, service<GatewayControlCenterTabFilterCustomization>().filter.value).emptyText.text.text)
    service<GatewayControlCenterTabFilterCustomization>().filter.set(GatewayControlCenterTabFilter { true })
  }

  @Test
  fun `Output shows the end of the log the plug-in writes and follows it`() {
    // The Output tab holds one text control, already holding a line the handler logged.
    val text = tab("Output").all().filterIsInstance<BeTextControl>().single().text
    assertTrue("INFO - ${UnattendedHostRemoteControlHandler::class.java.name} - New ui set from host: " in text.value)
    Logger.getInstance(UnattendedHostRemoteControlHandler::class.java).info("x".repeat(200_000) + " started")
    waitFor { text.value.endsWith(" started\n") }
    // Worked case: the logged line alone exceeds 200,000 characters, yet the text ends with it and
    // is exactly 100,000 long, so only the log's last 100,000 characters are kept.
    assertEquals(100_000, text.value.length)
  }

  @Test
  fun `Performance shows the heap in use of its maximum unless the filter hides it`() {
    val control = provider.getControl(lifetime, GatewayAdditionalInfo(Property("me@there")), booted.project).all()
    val performance = control.filterIsInstance<BeGrid>().single { it.controlId.value == "PerformanceGatewayTab" }
    // The Performance grid holds one label: the heap in use and its maximum, in MB.
    assertTrue(Regex("Heap: \\d+ of \\d+ MB").matches((performance.items.value.single() as BeLabel).text.value))
    service<MetricControlProviderFilterCustomization>().filter.set(MetricControlProviderFilter { it !is HeapMetricControlProvider })
    // With the heap provider filtered out, a freshly built Performance tab has an empty grid.
    assertEquals(emptyList<BeControl>(), tab("Performance").all().filterIsInstance<BeGrid>().single().items.value)
    service<MetricControlProviderFilterCustomization>().filter.set(MetricControlProviderFilter { true })
  }

  @Test
  fun `Settings saves only a valid heap size and restarts when it can`() {
    val control = tab("Settings")
    val xmx = control.all().filterIsInstance<BeTextBox>().single().text
    BackendOptionsManipulator.setXmxValue(1024)
    for (invalid in listOf("150", "2g", "")) {
      xmx.set(invalid)
      control.press("Save")
      // 150, 2g and an empty text are each rejected, leaving 1024 saved.
      assertEquals(1024, BackendOptionsManipulator.readCurrentXmxValue())
    }
    xmx.set("2048")
    val exits = booted.application.exitRequests.size
    control.press("Save and Restart")
    // A valid value is saved, but no exit is requested while Restarter is not supported.
    assertEquals(2048 to exits, BackendOptionsManipulator.readCurrentXmxValue() to booted.application.exitRequests.size)
    Restarter.supported = true
    control.press("Save and Restart")
    Restarter.supported = false
    // With restarting supported, the same press records an exit request.
    assertEquals(Triple(false, true, true), booted.application.exitRequests.last())
  }

  @Test
  fun `Connected clients lists every session with its state and copies a client id`() {
    val control = tab("Connected Clients")
    // Client ids as shown, in tree order.
    fun ids() = control.all().filterIsInstance<BeTextBox>().map { it.text.value }.toList()
    assertTrue(ids().containsAll(listOf(ClientId.localId.value, booted.session.clientId.value)))
    val guestLifetime = LifetimeDefinition()
    val guest = connectClient(booted.project, "guest-cc", ClientType.GUEST, guestLifetime)
    assertTrue("guest-cc" in ids())
    // Icons are taken to appear in the same order as the id boxes, so an id's index picks its
    // row's icon.
    val icon = control.all().filterIsInstance<BeIconControl>().toList()[ids().indexOf("guest-cc")].icon
    assertEquals("codeWithMe/cwmAccessDotOn", icon.value?.id)
    guestLifetime.terminate()
    // The guest's row stays after it disconnects; only its icon switches to off.
    assertEquals("codeWithMe/cwmAccessDotOff", icon.value?.id)
    control.all().filterIsInstance<BeButton>().toList()[ids().indexOf(guest.clientId.value)].pressed.fire(Unit)
    // The button at the guest's index copies its client id to the clipboard.
    assertEquals("guest-cc", CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor))
  }
}
