// Stand-in for the host platform: a file that lives only in memory, with its text; valid until deleted.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, val content: CharSequence = "") : VirtualFile() {
  override val path: String get() = "/$name"
  override var isValid: Boolean = true
}
