/*
 * Checks the RunInMonolithModeWidget and RunInSplitModeWidget status-bar factories: when each is
 * available, depending on internal mode and on which client sessions exist, and what their clicks
 * do. A click asks through Messages first; only a YES with Restarter supported sends EXIT on
 * hostClosing and records an exit request with the mode's arguments. tearDown restores the flag,
 * Restarter support and a NO answer.
 */
package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.intellij.openapi.wm.WidgetPresentationFactory
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.util.Restarter
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.codeWithMe.model.getCodeWithMeUnattendedHostControlModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import example.connectClient
import java.awt.event.MouseEvent
import javax.swing.JPanel
import kotlinx.coroutines.GlobalScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SplitModeWidgetsTest {
  private val booted = bootHost()
  /**
   * Factories by id; getValue throws if either widget is not registered.
   */
  private val factories = StatusBarWidgetFactory.EP_NAME.extensionList.associateBy { it.getId() }
  private val monolith = factories.getValue("RunInMonolithModeWidget")
  private val split = factories.getValue("RunInSplitModeWidget")
  private val click = MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)

  @AfterEach
  fun tearDown() {
    booted.sessionLifetime.terminate()
    booted.application.isInternal = false
    Restarter.supported = false
    Messages.answer = Messages.NO
  }

  /**
   * Runs the action with the controller's client id current, since monolith availability and
   * clicks are checked from that client.
   */
  private fun asController(action: () -> Unit) = ClientId.withClientId(booted.session.clientId, action)

  private fun clickMonolith() = asController { (monolith.createWidget(booted.project).getPresentation() as StatusBarWidget.IconPresentation).getClickConsumer()!!.consume(click) }

  /**
   * The split widget is clicked through a presentation built for a context giving only the
   * project; unlike clickMonolith it does not switch client id.
   */
  private fun clickSplit() = (split as WidgetPresentationFactory).createPresentation(object : WidgetPresentationDataContext { override val project = booted.project }, GlobalScope).getClickConsumer()!!(click)

  @Test
  fun `widgets are available in internal mode with the right sessions, and a new project session updates them`() {
    asController { assertFalse(monolith.isAvailable(booted.project)) }
    booted.application.isInternal = true
    asController { assertTrue(monolith.isAvailable(booted.project)) }
    // In internal mode the monolith widget is offered only to the controller, and the split widget
    // not yet at all.
    assertFalse(monolith.isAvailable(booted.project))
    assertFalse(split.isAvailable(booted.project))
    val guestLifetime = LifetimeDefinition()
    connectClient(booted.project, "guest-widgets", ClientType.GUEST, guestLifetime)
    asController { assertFalse(monolith.isAvailable(booted.project)) }
    // A guest session hides the monolith widget too, and the new project session sets both entries
    // in the manager's availability map to false.
    assertEquals(mapOf("RunInSplitModeWidget" to false, "RunInMonolithModeWidget" to false), booted.project.service<StatusBarWidgetsManager>().available)
    guestLifetime.terminate()
    booted.sessionLifetime.terminate()
    // Once no controller or guest session is left, the split widget becomes available.
    assertTrue(split.isAvailable(booted.project))
  }

  @Test
  fun `clicks ask for confirmation, then tell the controller and restart with the mode's arguments`() {
    val closing = ArrayList<UnattendedHostTerminationReason>()
    booted.session.protocol.getCodeWithMeUnattendedHostControlModel().hostClosing.advise(booted.sessionLifetime) { closing.add(it) }
    val shown = Messages.shown.size
    val exits = booted.application.exitRequests.size
    clickMonolith()
    clickSplit()
    // With the NO answer each click shows its dialog and does nothing else.
    assertEquals(listOf("Enter Monolith Mode", "Enter Split Mode"), Messages.shown.drop(shown).map { it.title })
    Restarter.supported = true
    clickMonolith()
    clickSplit()
    // Restart support alone is not enough: still no exit request and no closing message.
    assertEquals(exits to emptyList<UnattendedHostTerminationReason>(), booted.application.exitRequests.size to closing)
    Messages.answer = Messages.YES
    clickMonolith()
    assertEquals(listOf(UnattendedHostTerminationReason.EXIT), closing)
    // Monolith mode restarts with no extra arguments, after telling the controller EXIT.
    assertEquals(emptyList<String>() to Triple(false, true, true), Restarter.mainAppArgs to booted.application.exitRequests.last())
    clickSplit()
    assertEquals(listOf("splitMode"), Restarter.mainAppArgs)
    // Split mode restarts with splitMode; the two YES clicks gave the two exit requests.
    assertEquals(exits + 2, booted.application.exitRequests.size)
  }
}
