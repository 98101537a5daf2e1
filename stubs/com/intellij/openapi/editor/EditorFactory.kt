// Stand-in for the host platform: the editor factory (counts the requests to re-create editors).
package com.intellij.openapi.editor

open class EditorFactory {
  @Volatile var refreshCount = 0

  fun refreshAllEditors() { refreshCount++ }

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
