package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdAccumulatedChanges
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoCorruptionItem
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.requestsModel
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.filesOf
import com.jetbrains.rdserver.modelOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendUndoManagerTest {
  private val booted = bootHost()
  private val requests = booted.session.protocol.requestsModel
  private val received = LinkedBlockingQueue<RdAccumulatedChanges>()

  init {
    requests.accumulated.advise(booted.sessionLifetime) { received.add(it) }
  }

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `a client's edit is undone and redone by its requests, which answer with the stack sizes or, out of step, the corruption item`() {
    val file = LightVirtualFile("a.txt", "hello")
    booted.filesOf(booted.session) { openFile(file, true) }
    val composite = booted.modelOf(booted.session).fileEditorsModel.composites.values.single()
    val document = FileDocumentManager.getInstance().getDocument(file)
    ClientId.withClientId(booted.session.clientId) {
      CommandProcessor.getInstance().executeCommand(booted.project, { document.insertString(5, " world") }, "Typing", null)
    }

    /** Sends an undo or redo with the client's stack sizes after it, the editor's then the file's, and gives the answer. */
    fun request(isUndo: Boolean, undoSize: Int, redoSize: Int): List<Any> {
      val request = RdUndoRedoRequest(isUndo, composite.editors.single(), listOf(composite.fileId), listOf(0, undoSize), listOf(0, redoSize), RdProjectId(booted.project.locationHash))
      requests.request.fire(RdRequest("undo", request))
      return received.poll(5, TimeUnit.SECONDS)!!.also { assertEquals("undo", it.name) }.changes
    }
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(composite.fileId, 0, 1)), request(true, 0, 1))
    assertEquals("hello", document.text)
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(composite.fileId, 1, 0)), request(false, 1, 0))
    assertEquals("hello world", document.text)
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdUndoCorruptionItem(composite.fileId)), request(true, 1, 0))
  }
}
