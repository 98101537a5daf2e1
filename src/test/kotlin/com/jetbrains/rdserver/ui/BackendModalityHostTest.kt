/*
 * Checks how host modality is mirrored into each client's host modality state model. Entering a
 * modal dialog, progress window or balloon shows a localized message built from the entity's type
 * and title, and leaving the top entity shows the one below, down to null. The shown helper reads
 * the current message after draining the EDT, and message builds the expected text the same way
 * from bundle keys. A separate test covers a client connecting while a dialog is already modal.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.ui.BalloonImpl
import com.jetbrains.rd.ide.model.getHostModalityStateModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocolModel
import example.connectClient
import java.awt.EventQueue
import javax.swing.JDialog
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendModalityHostTest {
  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
  }

  /**
   * Drains the EDT first, so modality changes queued by enterModal or leaveModal are reflected
   * before the value is read.
   */
  private fun shown(clientId: com.intellij.codeWithMe.ClientId = booted.session.clientId): String? {
    EventQueue.invokeAndWait {}
    val session = ClientSessionsManager.getProjectSession(booted.project, clientId)!!
    return session.protocolModel.getHostModalityStateModel().hostUnderModality.value?.message
  }

  /**
   * The type text gets "Host" and the entity's title as parameters, then is wrapped in the outer
   * host.modality.message text.
   */
  private fun message(key: String, vararg params: Any) =
    SplitBackendBundle.message("host.modality.message", SplitBackendBundle.message(key, "Host", *params))

  @Test
  fun `modal dialogs, progress windows and balloons show on the client, nested ones show the one below`() {
    // This first read only drains pending EDT work; its value is not checked.
    shown()
    val dialog = JDialog().apply { title = "Settings" }
    val progress = ProgressWindow("Indexing")
    val balloon = BalloonImpl(null)
    LaterInvocator.enterModal(dialog)
    assertEquals(message("host.modality.type.dialog", "Settings"), shown())
    LaterInvocator.enterModal(progress)
    assertEquals(message("host.modality.type.progress", "Indexing"), shown())
    LaterInvocator.enterModal(balloon)
    // A balloon has no specific type, so it shows the unknown message.
    assertEquals(message("host.modality.type.unknown"), shown())

    LaterInvocator.leaveModal(balloon)
    // Leaving the top entity restores the message of the one below, in reverse order of entry.
    assertEquals(message("host.modality.type.progress", "Indexing"), shown())
    LaterInvocator.leaveModal(progress)
    assertEquals(message("host.modality.type.dialog", "Settings"), shown())
    LaterInvocator.leaveModal(dialog)
    assertEquals(null, shown())
  }

  @Test
  fun `a client connecting under modality shows it as unknown until it ends`() {
    val dialog = JDialog().apply { title = "Settings" }
    LaterInvocator.enterModal(dialog)
    try {
      val guest = connectClient(booted.project, "guest-${System.nanoTime()}", ClientType.GUEST, lifetime).clientId
      // A client that joins while a dialog is already open does not get its type or title, only
      // the unknown message.
      assertEquals(message("host.modality.type.unknown"), shown(guest))
    }
    finally {
      LaterInvocator.leaveModal(dialog)
    }
    // Once the dialog is left, the host session shows no message.
    assertEquals(null, shown())
  }
}
