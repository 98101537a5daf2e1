// Stand-in for the protocol models: completion items with their presentation, the custom lookup
// a text control shows and the step that tells the client a lookup was created.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.ui.icons.IconModel

enum class CompletionItemType { Default, TemplateItem }

enum class EffectStyle { None, StraightUnderline, StrikeOut }

enum class FontStyle { Regular, Bold, Italic }

data class CompletionPresentationPart(val text: String, val isGrayed: Boolean, val effectStyle: EffectStyle, val fontStyle: FontStyle)

data class CompletionPresentationModel(val parts: List<CompletionPresentationPart>)

data class CompletionItem(
  val text: String,
  val presentation: CompletionPresentationModel,
  val typeText: String?,
  val icon: IconModel?,
  val id: Int,
  val rank: Int,
  val itemType: CompletionItemType,
  val additionalTexts: List<String>,
  val prefix: String?,
  val version: Int,
  val isInsertHandlerNonInteractive: Boolean,
  val isWorthShowingInAutoPopup: Boolean,
  val speculativeInsertText: String?,
  val hasCustomPreview: Boolean,
  val isInsertStopper: Boolean,
  val isSeparator: Boolean,
)

class CustomLookupModel(val id: Int, val ownerId: String) {
  override fun toString() = "CustomLookupModel($id, $ownerId)"
}

data class RdLookupCreateStep(val lookupId: Int, val textControlId: TextControlId)
