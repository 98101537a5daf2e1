/*
 * Tests the backend lookup manager, which keeps one completion lookup for each remote client and
 * mirrors it on the protocol. Each test boots a host, opens two files for the controller and
 * completes in the first file's text editor. A lookup is created under a client id, and it shows
 * up as the customLookup model on that editor's text control. Calls made outside a client id go to
 * the base manager. Replacing the model from the client side disposes the lookup.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdAccumulatedChanges
import com.jetbrains.rd.ide.model.RdLookupCreateStep
import com.jetbrains.rd.ide.model.requestsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.filesOf
import example.connectClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendLookupManagerTest {
  private val booted = bootHost()
  private val session = booted.session
  private val manager = LookupManager.getInstance(booted.project)
  // the host opens two files for the controller; completion runs in the first one's text editor
  private val editor = booted.filesOf(session) { listOf("Main.kt", "Util.kt").map { openFile(LightVirtualFile(it, "text"), true).single() } }
    .map { (it as TextEditor).editor }.first()
  /**
   * The text control id ties the editor to its synchronized document and text control model; !!
   * makes setup fail if the editor has none.
   */
  private val editorId = editor.getTextControlId()!!
  /**
   * The property stays the same for the whole test, and its value is the lookup model currently
   * shown for this text control, or null when none is shown.
   */
  private val customLookup = BackendDocumentHost.getInstance(session).tryGetSynchronizer(editorId.documentId)!!
    .modelDocument.textControls[editorId]!!.lookupModel.customLookup

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  /**
   * A minimal element whose only content is its lookup string.
   */
  private fun item(text: String) = object : LookupElement() {
    override val lookupString = text
  }

  /**
   * Runs the action as the given client, the controller by default; calls outside this run under
   * the ambient client id, which the manager treats as local.
   */
  private fun <T> under(id: ClientId = session.clientId, action: () -> T) = ClientId.withClientId(id, action)

  /**
   * The cast holds because the test expects the manager to build LookupImpl instances for a
   * client.
   */
  private fun show(vararg texts: String) = under { manager.createLookup(editor, texts.map(::item).toTypedArray(), "", LookupArranger()) } as LookupImpl

  @Test
  fun `a client's lookup holds its items, is modelled on its text control and replaced by its next one`() {
    val sent = ArrayList<RdAccumulatedChanges>()
    // Collects every batch of accumulated changes the host sends to the controller, to check what
    // creating a lookup transmits.
    session.protocol.requestsModel.accumulated.advise(booted.sessionLifetime) { sent.add(it) }
    val first = show("foo", "bar")
    assertEquals(listOf("foo", "bar"), first.items.map { it.lookupString })
    val model = customLookup.value!!
    assertEquals(session.clientId.value, model.ownerId)
    // Creating the lookup sends exactly one batch, holding a single create step that pairs the new
    // model id with the editor's text control id.
    assertEquals(listOf<Any>(RdLookupCreateStep(model.id, editorId)), sent.single().features)
    assertSame(first, under { manager.getActiveLookup() })
    // Outside the controller's client id, the same manager reports no active lookup.
    assertNull(manager.getActiveLookup())

    val second = show("baz")
    assertTrue(first.isLookupDisposed)
    // Model ids grow: the second lookup's model has a larger id than the first one's.
    assertTrue(customLookup.value!!.id > model.id)
    assertSame(second, under { manager.getActiveLookup() })
    under { manager.hideActiveLookup() }
    // Hiding the active lookup clears the model on the text control.
    assertNull(customLookup.value)
    assertNull(under { manager.getActiveLookup() })
  }

  @Test
  fun `other clients neither see nor hide a lookup, the local one goes to the base manager`() {
    val otherLifetime = LifetimeDefinition()
    // A guest with its own lifetime, so it can be disconnected halfway through the test.
    val other = connectClient(booted.project, "other-${System.nanoTime()}", ClientType.GUEST, otherLifetime)
    val lookup = show("foo")
    under(other.clientId) {
      assertNull(manager.getActiveLookup())
      // The guest can neither see nor hide the controller's lookup, so the lookup stays undisposed
      // after its hide call.
      lookup.hide()
    }
    assertFalse(lookup.isLookupDisposed)
    otherLifetime.terminate()

    // Created without a client id, this lookup goes to the base manager and leaves the
    // controller's lookup in place.
    val local = manager.createLookup(editor, arrayOf(item("local")), "", LookupArranger())
    assertSame(local, manager.getActiveLookup())
    assertSame(lookup, under { manager.getActiveLookup() })
  }

  @Test
  fun `a subclass's lookup factory builds a client's lookup`() {
    class CustomLookup(editor: Editor, arranger: LookupArranger) : LookupImpl(booted.project, editor, arranger)
    // Overriding the three-argument factory is enough to change which LookupImpl a client gets.
    val custom = object : BackendLookupManagerImpl(booted.project) {
      override fun createLookup(editor: Editor, arranger: LookupArranger, project: Project?): LookupImpl = CustomLookup(editor, arranger)
    }
    val lookup = under { custom.createLookup(editor, arrayOf(item("foo")), "", LookupArranger()) }
    assertTrue(lookup is CustomLookup)
    assertEquals(listOf("foo"), lookup.items.map { it.lookupString })
  }

  @Test
  fun `a lookup whose model the client replaced is hidden and leaves the newer model`() {
    val lookup = show("foo")
    val newer = BackendLookupManagerImpl.createCustomLookupModel(session.clientId)
    // Setting a newer model from the controller's side disposes the lookup tied to the old model
    // and keeps the newer value.
    under { customLookup.set(newer) }
    assertTrue(lookup.isLookupDisposed)
    assertSame(newer, customLookup.value)
    assertNull(under { manager.getActiveLookup() })
  }
}
