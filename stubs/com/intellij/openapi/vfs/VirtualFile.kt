// Stand-in for the host platform: a file of the virtual file system, known by its path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

open class VirtualFile(val path: String) : UserDataHolderBase() {
  val name: String get() = path.substringAfterLast('/')
  val url: String get() = "file://$path"
  open var isValid: Boolean = true

  override fun toString() = "VirtualFile($path)"
}
