package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdRichTextPart
import com.jetbrains.rd.platform.colors.toModel

/** Builds rich text for a client from fragments in the order they are appended. */
class RichTextBuilder {
  private val parts = ArrayList<RdRichTextPart>()

  fun append(text: String, attributes: SimpleTextAttributes): RichTextBuilder {
    parts.add(RdRichTextPart(text, attributes.style, attributes.fgColor?.toModel()))
    return this
  }

  fun build(): RdRichText = RdRichText(parts.toList())
}
