// Stand-in for the host platform: the base of undo managers that serve clients. It keeps an undo
// and a redo stack per client and document (and one per client for global actions), under the
// client id current when an action is recorded or undone; undo/redo moves the newest action of the
// editor's document between them.
package com.jetbrains.rd.platform.codeWithMe.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdUndoCorruptionItem

abstract class RdAbstractUndoManager(componentManager: ComponentManager?) : UndoManagerImpl() {
  protected val project: Project? = componentManager as? Project
  private val undoStacks = HashMap<Pair<ClientId, DocumentReference?>, ArrayDeque<UndoableAction>>()
  private val redoStacks = HashMap<Pair<ClientId, DocumentReference?>, ArrayDeque<UndoableAction>>()

  private fun stack(isUndo: Boolean, docRef: DocumentReference?) = (if (isUndo) undoStacks else redoStacks).getOrPut(ClientId.current to docRef) { ArrayDeque() }

  private fun keys(action: UndoableAction): List<DocumentReference?> = action.affectedDocuments.ifEmpty { listOf(null) }

  private fun scope(editor: FileEditor?): DocumentReference? = editor?.file?.let { DocumentReference(it) }

  @Synchronized override fun undoableActionPerformed(action: UndoableAction) {
    for (key in keys(action)) {
      stack(true, key).addLast(action)
      stack(false, key).clear()
    }
  }

  /** The current client's undo or redo stack size of a document, or of global actions for null. */
  @Synchronized fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int = stack(isUndo, docRef).size

  @Synchronized fun isUndoRedoAvailableUnsafe(editor: FileEditor?, isUndo: Boolean): Boolean = stack(isUndo, scope(editor)).isNotEmpty()

  @Synchronized fun undoOrRedo(editor: FileEditor?, isUndo: Boolean) {
    val action = stack(isUndo, scope(editor)).removeLast()
    if (isUndo) action.undo() else action.redo()
    for (key in keys(action)) {
      stack(isUndo, key).remove(action)
      stack(!isUndo, key).addLast(action)
    }
  }

  @Synchronized fun dumpState(editor: FileEditor?, title: String): String =
    "$title (editor=$editor): undo=" + undoStacks.mapValues { it.value.size } + ", redo=" + redoStacks.mapValues { it.value.size }
}

/** The item that tells the client its undo stacks for [fileId] are out of sync. */
fun undoCorruptionItem(fileId: RdFileId?): RdUndoCorruptionItem = RdUndoCorruptionItem(fileId)
