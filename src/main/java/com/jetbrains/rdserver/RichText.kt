/*
 * Turns styled fragments into the rich text model: richText runs its lambda on a fresh builder,
 * and toRichText makes a single part.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeColor
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextPart
import com.jetbrains.rd.platform.colors.toModel

/** Rich text built from fragments, each with its attributes. */
class RichTextBuilder {
  private val parts = ArrayList<BeTextPart>()

  fun append(text: String, attributes: SimpleTextAttributes) {
    // Keeps only the foreground colour (null stays null) and the style.
    parts.add(BeTextPart(text, attributes.fgColor?.toModel(), attributes.style))
  }

  /**
   * Copies the parts, so later appends leave the built text unchanged.
   */
  fun build() = BeRichText(parts.toList())
}

fun richText(init: RichTextBuilder.() -> Unit): BeRichText = RichTextBuilder().apply(init).build()

fun String.toRichText(attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES): BeRichText = richText { append(this@toRichText, attributes) }
