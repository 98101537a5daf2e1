// Stand-in for the host platform: the editor factory that creates and releases editors (and
// counts the requests to re-create them).
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

open class EditorFactory {
  @Volatile var refreshCount = 0

  fun refreshAllEditors() { refreshCount++ }

  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project)

  fun releaseEditor(editor: Editor) = Disposer.dispose(editor as EditorImpl)

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
