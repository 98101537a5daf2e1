/*
 * Checks backend undo and redo requested by clients: the controller and a guest each edit
 * documents as commands, then send RdUndoRedoRequest messages on requestsModel.request, and the
 * backend answers on requestsModel.accumulated. Both clients' answers go into one queue, which
 * request() polls, so the test sends one request at a time and reads its answer before the next.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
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
import com.jetbrains.rdserver.connectGuest
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.filesOf
import com.jetbrains.rdserver.modelOf
import com.jetbrains.rdserver.vfs.bind
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendUndoManagerTest {
  private val booted = bootHost()
  private val guest = booted.connectGuest()
  private val received = LinkedBlockingQueue<RdAccumulatedChanges>()

  init {
    for (client in listOf(booted.session, guest)) client.protocol.requestsModel.accumulated.advise(booted.sessionLifetime) { received.add(it) }
  }

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `each client's edits are undone and redone by its own requests, which answer with the stack sizes or, out of step, the corruption item`() {
    val a = LightVirtualFile("a.txt", "hello")
    val b = LightVirtualFile("b.txt", "x=1")
    booted.filesOf(booted.session) { openFile(a, true) }
    // The guest opens a, which only the controller edits, and b, which only the guest edits.
    booted.filesOf(guest) { openFile(a, true); openFile(b, true) }
    val (documentA, documentB) = listOf(a, b).map { FileDocumentManager.getInstance().getDocument(it) }
    fun edit(client: ClientAppSession, action: () -> Unit) =
      ClientId.withClientId(client.clientId) { CommandProcessor.getInstance().executeCommand(booted.project, action, "Typing", null) }
    edit(booted.session) { documentA.insertString(5, " world") }
    // Worked case: a goes from hello to hello world to hello world! in two controller commands; b
    // becomes x=2 in one guest command.
    edit(booted.session) { documentA.insertString(11, "!") }
    edit(guest) { documentB.setText("x=2") }

    /** Sends the client's undo or redo in the file with its stack sizes after it, the editor's then the file's, and gives the answer. */
    fun request(client: ClientAppSession, file: LightVirtualFile, isUndo: Boolean, undoSize: Int, redoSize: Int): List<Any> {
      val composite = booted.modelOf(client).fileEditorsModel.composites.values.single { it.fileId == file.bind(client) }
      // Sizes go as two-element lists with 0 first, e.g. undoSize 1 becomes [0, 1].
      val request = RdUndoRedoRequest(isUndo, composite.editors.single(), listOf(composite.fileId), listOf(0, undoSize), listOf(0, redoSize), RdProjectId(booted.project.locationHash))
      client.protocol.requestsModel.request.fire(RdRequest("undo", request))
      // Waits up to five seconds; a missing answer fails through !!.
      return received.poll(5, TimeUnit.SECONDS)!!.also { assertEquals("undo", it.name) }.changes
    }
    val (fileA, fileB) = listOf(a, b).map { it.bind(guest) }
    // The guest has no edits in a, so its undo there is answered with a corruption item and a is
    // unchanged.
    assertEquals(listOf(RdUndoCorruptionItem(fileA)), request(guest, a, true, 0, 0))
    assertEquals("hello world!", documentA.text)
    // Undoing the guest's one edit in b leaves 0 undo and 1 redo, matching the claim, so the
    // answer gives the sizes.
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(fileB, 0, 1)), request(guest, b, true, 0, 1))
    assertEquals("x=1", documentB.text)
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(fileB, 1, 0)), request(guest, b, false, 1, 0))
    assertEquals("x=2", documentB.text)

    val controllerA = a.bind(booted.session)
    // The controller undoes the !, leaving one undo and one redo in a.
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(controllerA, 1, 1)), request(booted.session, a, true, 1, 1))
    assertEquals("hello world", documentA.text)
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdStackSizeItem(controllerA, 2, 0)), request(booted.session, a, false, 2, 0))
    assertEquals("hello world!", documentA.text)
    // Claiming 2 and 0 after this undo does not match the 1 and 1 now left, so a corruption item
    // follows the null item.
    assertEquals(listOf(RdStackSizeItem(null, 0, 0), RdUndoCorruptionItem(controllerA)), request(booted.session, a, true, 2, 0))
  }
}
