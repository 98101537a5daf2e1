// Stand-in for the host platform: a document holding its text, and an editor that is disposed
// once released.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase

class DocumentImpl(text: String) : UserDataHolderBase(), Document {
  override var text: String = text
    private set

  /**
   * Unlike the platform, this needs no write action and tells no document listeners.
   */
  override fun setText(text: CharSequence) {
    val before = this.text
    this.text = text.toString()
    com.intellij.openapi.command.CommandProcessor.getInstance().documentChanged(this, before)
  }
}

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), com.intellij.openapi.editor.ex.EditorEx, Disposable {
  override val isDisposed: Boolean get() = Disposer.isDisposed(this)

  override fun dispose() {}
  override var virtualFile: com.intellij.openapi.vfs.VirtualFile? = null
}
