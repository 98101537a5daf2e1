// Stand-in for the host platform: how a value renders itself, part by part, to a renderer.
package com.intellij.xdebugger.frame.presentation

import com.intellij.openapi.editor.colors.TextAttributesKey

abstract class XValuePresentation {
  interface XValueTextRenderer {
    fun renderValue(value: String)
    fun renderStringValue(value: String)
    fun renderNumericValue(value: String)
    fun renderKeywordValue(value: String)
    fun renderValue(value: String, key: TextAttributesKey)
    fun renderStringValue(value: String, additionalSpecialCharsToHighlight: String?, maxLength: Int)
    fun renderComment(comment: String)
    fun renderSpecialSymbol(symbol: String)
    fun renderError(error: String)
  }

  open val type: String? get() = null
  abstract fun renderValue(renderer: XValueTextRenderer)
}
