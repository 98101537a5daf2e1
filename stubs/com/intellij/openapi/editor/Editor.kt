// Stand-in for the host platform: documents (whose changes are told to the command processor)
// and editors over them.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  fun setText(text: CharSequence)
  fun insertString(offset: Int, s: CharSequence) = setText(text.substring(0, offset) + s + text.substring(offset))
}

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
  val virtualFile: com.intellij.openapi.vfs.VirtualFile? get() = null
}
