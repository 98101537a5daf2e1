/*
 * completionItemText runs its lambda on a fresh builder, whose appended parts become the model in
 * append order.
 */
package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart

/** Collects the parts of a completion item's presentation, in order. */
class CompletionItemTextBuilder {
  private val parts = ArrayList<CompletionPresentationPart>()

  fun append(part: CompletionPresentationPart) {
    parts.add(part)
  }

  /**
   * Copies the parts, so later appends leave a built model unchanged.
   */
  fun build(): CompletionPresentationModel = CompletionPresentationModel(parts.toList())
}

fun completionItemText(build: CompletionItemTextBuilder.() -> Unit): CompletionPresentationModel = CompletionItemTextBuilder().apply(build).build()
