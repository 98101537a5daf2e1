/*
 * Tests that files opened through the host for a client become editor composites in that client's
 * file editors model. Each composite holds one text editor whose synchronizer belongs to that
 * client, and closing the file removes the composite and the host's remote editor. filesOf runs
 * file manager calls as the given client, and the diagnostics collector lists composites open for
 * any client.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.session
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.connectGuest
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.filesOf
import com.jetbrains.rdserver.modelOf
import com.jetbrains.rdserver.vfs.bind
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileEditorsTest {
  private val booted = bootHost()
  private val guest = booted.connectGuest()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `files the host opens for a client are its composites with its text editors, listed until closed, apart from another client's`() {
    val a = LightVirtualFile("a.txt")
    val b = LightVirtualFile("b.txt")
    val composites = booted.modelOf(booted.session).fileEditorsModel.composites
    val guestComposites = booted.modelOf(guest).fileEditorsModel.composites
    val collector = BackendFileEditorDiagnosticsCollector.getInstance(booted.project)
    booted.filesOf(booted.session) { openFile(a, true); openFile(b, true) }
    // Composites are listed in open order, each with the file id bound for that client.
    assertEquals(listOf(a, b).map { it.bind(booted.session) }, composites.values.map { it.fileId })
    val textEditors = composites.values.map { composite ->
      val editorId = RdFileEditorId(composite.compositeId, "text-editor")
      assertEquals(listOf(editorId), composite.editors)
      val fileEditor = BackendFileEditorHost.getInstance(booted.project.session(booted.session.clientId)).getEditor(editorId)!!
      assertEquals(composite.fileId, fileEditor.file!!.bind(booted.session))
      (fileEditor as TextEditor).editor.also { assertSame(booted.session, BackendEditorHost.getSynchronizer(it)!!.appSession) }
    }
    assertEquals(listOf("EditorComposite(file=a.txt)", "EditorComposite(file=b.txt)"), collector.getOpenedComposites().map { it.name })
    assertEquals(0, guestComposites.size)

    // The guest closing a, which it never opened, leaves it a single composite for b.
    val guestEditor = booted.filesOf(guest) { openFile(b, true).single().also { closeFile(a) } } as TextEditor
    assertEquals(listOf(b.bind(guest)), guestComposites.values.map { it.fileId })
    assertSame(guest, BackendEditorHost.getSynchronizer(guestEditor.editor)!!.appSession)
    booted.filesOf(booted.session) { closeFile(a); closeFile(b) }
    assertEquals(0, composites.size)
    // Closing the files must also release the host client's remote editors for each text editor.
    assertTrue(textEditors.all { BackendEditorHost.getInstance(booted.session).tryGetOwnRemoteEditor(it.getTextControlId()!!) == null })
    assertEquals(listOf(b.bind(guest)), guestComposites.values.map { it.fileId })
    // Only the guest's composite stays open, so the collector lists just its id.
    assertEquals(listOf(guestComposites.keys.single()), collector.getOpenedComposites().map { it.compositeId })
  }
}
