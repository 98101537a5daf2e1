// Stand-in for the host platform: the clipboard, holding what was last copied.
package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

class CopyPasteManager {
  @Volatile var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) { contents = content }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance() = instance
  }
}
