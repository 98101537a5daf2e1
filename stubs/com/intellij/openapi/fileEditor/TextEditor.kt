// Stand-in for the host platform: the plain text editor of a file, over the file's document, and
// its provider, which the host always has and which accepts every file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class TextEditor(override val file: VirtualFile, project: Project) : UserDataHolderBase(), FileEditor {
  val editor: Editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project)
    .also { (it as EditorImpl).virtualFile = file }

  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

class TextEditorProvider : FileEditorProvider {
  override val editorTypeId = "text-editor"
  override fun accept(project: Project, file: VirtualFile) = true
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditor(file, project)
}
