// Stand-in for the host platform: a virtual file, known by its name and path; a deleted file is
// no longer valid.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  open val isValid: Boolean get() = true

  override fun toString() = "VirtualFile($path)"
}
