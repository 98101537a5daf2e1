// Stand-in for the host platform: the editor colour manager over its scheme manager, and a
// scheme holding attributes, colours and fonts over a parent scheme.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.SchemeManager
import java.awt.Color

/**
 * Unlike the platform's scheme, nothing here reads parent, so a key missing from attributes or
 * colors is not looked up in the parent scheme.
 */
open class EditorColorsSchemeImpl(var parent: EditorColorsScheme?) : EditorColorsScheme {
  override var name = "Default"
  val attributes = HashMap<TextAttributesKey, TextAttributes>()
  val colors = HashMap<ColorKey, Color?>()
  var fontPreferences: FontPreferences? = null
  var consoleFontPreferences: FontPreferences? = null

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) { attributes[key] = value }
  fun setColor(key: ColorKey, color: Color?) { colors[key] = color }
  override fun toString() = name
}

class EditorColorsManagerImpl : EditorColorsManager() {
  val schemeManager = SchemeManager<EditorColorsScheme>().apply {
    EditorColorsSchemeImpl(null).let { addScheme(it); setCurrent(it) }
  }

  override val globalScheme: EditorColorsScheme? get() = schemeManager.activeScheme
  override fun setGlobalScheme(scheme: EditorColorsScheme?) = schemeManager.setCurrent(scheme)
}
