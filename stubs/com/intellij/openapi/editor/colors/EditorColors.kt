// Stand-in for the host platform: editor colour schemes, their keys and font preferences, and
// the colour manager with its global scheme.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.options.Scheme

interface EditorColorsScheme : Scheme

data class TextAttributesKey(val externalName: String) {
  companion object {
    @JvmStatic fun find(externalName: String) = TextAttributesKey(externalName)
  }
}

data class ColorKey(val externalName: String) {
  companion object {
    @JvmStatic fun find(externalName: String) = ColorKey(externalName)
  }
}

data class FontPreferences(val families: List<String>, val size: Float)

abstract class EditorColorsManager {
  abstract val globalScheme: EditorColorsScheme?
  abstract fun setGlobalScheme(scheme: EditorColorsScheme?)

  companion object {
    private val instance = EditorColorsManagerImpl()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
