// Stand-in for the host platform: the undo manager of a project or of the application, the
// undoable actions it records and the documents they affect.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class DocumentReference(val file: VirtualFile)

interface UndoableAction {
  /** The documents this action changes; none for a global action. */
  val affectedDocuments: List<DocumentReference>
  fun undo()
  fun redo()
}

abstract class UndoManager {
  abstract fun undoableActionPerformed(action: UndoableAction)

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)!!
  }
}
