// Stand-in for the host platform: the editor factory (creates and releases editors, counts the requests to re-create them).
package com.intellij.openapi.editor

open class EditorFactory {
  @Volatile var refreshCount = 0

  fun refreshAllEditors() { refreshCount++ }

  fun createEditor(document: Document, project: com.intellij.openapi.project.Project?): Editor = com.intellij.openapi.editor.impl.EditorImpl(document, project)

  fun releaseEditor(editor: Editor) = com.intellij.openapi.util.Disposer.dispose(editor as com.intellij.openapi.editor.impl.EditorImpl)

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
