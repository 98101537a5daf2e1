// Stand-in for the host platform: the undo manager implementation's access to the
// application-wide instance.
package com.intellij.openapi.command.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.undo.UndoManager

abstract class UndoManagerImpl : UndoManager() {
  companion object {
    @JvmStatic fun getGlobalInstance(): UndoManager = ApplicationManager.getApplication().getService(UndoManager::class.java)!!
  }
}
