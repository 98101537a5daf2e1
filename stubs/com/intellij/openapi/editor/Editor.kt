// Stand-in for the host platform: documents, editors over them and the editor factory that
// creates and releases editors.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
}

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
}

class EditorFactory {
  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project)

  fun releaseEditor(editor: Editor) = Disposer.dispose(editor as EditorImpl)

  companion object {
    private val instance = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
