package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.session
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.connectGuest
import com.jetbrains.rdserver.filesOf
import com.jetbrains.rdserver.modelOf
import com.jetbrains.rdserver.vfs.bind
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileEditorsTest {
  private val booted = bootHost()
  private val guest = booted.connectGuest()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `files the host opens for a client are its composites, listed until closed, apart from another client's`() {
    val a = LightVirtualFile("a.txt")
    val b = LightVirtualFile("b.txt")
    val composites = booted.modelOf(booted.session).fileEditorsModel.composites
    val guestComposites = booted.modelOf(guest).fileEditorsModel.composites
    val collector = BackendFileEditorDiagnosticsCollector.getInstance(booted.project)
    booted.filesOf(booted.session) { openFile(a, true); openFile(b, true) }
    assertEquals(listOf(a, b).map { it.bind(booted.session) }, composites.values.map { it.fileId })
    for (composite in composites.values) {
      val editorId = RdFileEditorId(composite.compositeId, "text-editor")
      assertEquals(listOf(editorId), composite.editors)
      assertEquals(composite.fileId, BackendFileEditorHost.getInstance(booted.project.session(booted.session.clientId)).getEditor(editorId)!!.file!!.bind(booted.session))
    }
    assertEquals(listOf("EditorComposite(file=a.txt)", "EditorComposite(file=b.txt)"), collector.getOpenedComposites().map { it.name })
    assertEquals(0, guestComposites.size)

    booted.filesOf(guest) { openFile(b, true); closeFile(a) }
    assertEquals(listOf(b.bind(guest)), guestComposites.values.map { it.fileId })
    booted.filesOf(booted.session) { closeFile(a); closeFile(b) }
    assertEquals(0, composites.size)
    assertEquals(listOf(b.bind(guest)), guestComposites.values.map { it.fileId })
    assertEquals(listOf(guestComposites.keys.single()), collector.getOpenedComposites().map { it.compositeId })
  }
}
