// Stand-in for the host platform: commands. The changes a command makes to the documents of files
// are recorded, when it ends, as one undoable action per document on the undo manager of the
// command's project (or the application's): undo and redo set the text before and after.
package com.intellij.openapi.command

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class CommandProcessor {
  private val changed = ThreadLocal<LinkedHashMap<Document, String>?>()

  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    val before = LinkedHashMap<Document, String>()
    changed.set(before)
    try {
      command.run()
    }
    finally {
      changed.set(null)
    }
    val undoManager = if (project == null) UndoManagerImpl.getGlobalInstance() else UndoManager.getInstance(project)
    for ((document, text) in before) {
      val file = FileDocumentManager.getInstance().getFile(document) ?: continue
      val after = document.text
      undoManager.undoableActionPerformed(object : UndoableAction {
        override val affectedDocuments = listOf(DocumentReference(file))
        override fun undo() = document.setText(text)
        override fun redo() = document.setText(after)
      })
    }
  }

  /** Called by a document on each change, with its text before the change. */
  fun documentChanged(document: Document, before: String) {
    changed.get()?.putIfAbsent(document, before)
  }

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
