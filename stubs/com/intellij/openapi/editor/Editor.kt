// Stand-in for the host platform: documents and editors over them.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
}

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
  val virtualFile: com.intellij.openapi.vfs.VirtualFile? get() = null
}
