// Stand-in for the host platform: the bundled default colour schemes (a light and a dark one).
package com.intellij.openapi.editor.colors.ex

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl

class DefaultColorSchemesManager {
  val allSchemes: List<EditorColorsScheme> = listOf("Default", "Darcula").map { n -> EditorColorsSchemeImpl(null).apply { name = n } }
  val firstScheme: EditorColorsScheme get() = allSchemes.first()

  companion object {
    private val instance = DefaultColorSchemesManager()
    @JvmStatic fun getInstance() = instance
  }
}
