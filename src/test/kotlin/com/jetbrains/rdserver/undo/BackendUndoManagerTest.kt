package com.jetbrains.rdserver.undo

import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoCorruptionItem
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.fileEditors.ClientFiles
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendUndoManagerTest : ClientFiles() {
  private val file = LightVirtualFile("a.txt")
  private val editorId = BackendFileEditorHost.getFileEditorId(editorOf(open(file)))
  private val fileId = file.bind(booted.session)!!
  private val undone = ArrayList<String>()

  init {
    UndoManager.getInstance(booted.project).undoableActionPerformed(object : UndoableAction {
      override val affectedDocuments = listOf(DocumentReference(file))
      override fun undo() { undone.add("undo") }
      override fun redo() { undone.add("redo") }
    })
  }

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  /** Sends an undo request from the client with its stack sizes: the editor's first, then the file's. */
  private fun undo(undoSizes: List<Int>, redoSizes: List<Int>): List<Any> {
    val scope = ChangeScope()
    val request = RdUndoRedoRequest(true, editorId, listOf(fileId), undoSizes, redoSizes, RdProjectId(booted.project.locationHash))
    runBlocking { BackendUndoRedoRequestProcessor().execute(RequestExecutionContext(booted.session), scope, request) }
    return scope.changes
  }

  @Test
  fun `an undo from a client runs and pushes the stack sizes of the editor and the file`() {
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(fileId, 0, 1)), undo(listOf(0, 0), listOf(0, 1)))
    assertEquals(listOf("undo"), undone)
  }

  @Test
  fun `sizes that differ from the client's at their shifted index, or an undo not available, give corruption items`() {
    assertEquals(listOf(RdUndoCorruptionItem(null), RdStackSizeItem(fileId, 0, 1)), undo(listOf(5, 0), listOf(5, 1)))
    assertEquals(listOf(RdUndoCorruptionItem(fileId)), undo(listOf(0, 0), listOf(0, 1)))
    assertEquals(listOf("undo"), undone)
  }
}
