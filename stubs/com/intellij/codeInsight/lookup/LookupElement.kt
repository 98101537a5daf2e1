// Stand-in for the host platform: completion items (lookup elements), how they render into a
// presentation, and the interfaces items may carry (custom preview, insert stopper,
// interactivity).
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon

abstract class LookupElement : UserDataHolderBase() {
  abstract val lookupString: String
  open val isWorthShowingInAutoPopup: Boolean get() = false
  open val expensiveRenderer: LookupElementRenderer<out LookupElement>? get() = null

  open fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = lookupString
  }

  /** This element as [cls], or null when it is not one. */
  open fun <T> `as`(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this) else null

  override fun toString() = lookupString
}

abstract class LookupElementRenderer<T : LookupElement> {
  abstract fun renderElement(element: T, presentation: LookupElementPresentation)
}

class LookupElementPresentation {
  class TextFragment(val text: String, val isGrayed: Boolean, val isItalic: Boolean)

  var itemText: String? = null
  var typeText: String? = null
  var icon: Icon? = null
  var isTypeGrayed = false
  var isStrikeout = false
  var isItemTextUnderlined = false
  var isItemTextBold = false
  var isItemTextItalic = false
  val tailFragments = ArrayList<TextFragment>()
}

interface LookupElementCustomPreviewHolder {
  fun getPreview(): IntentionPreviewInfo?
}

interface LookupElementInsertStopper

interface LookupElementInteractivity {
  fun isInsertHandlerInteractive(item: LookupElement): Boolean

  companion object {
    @JvmField val KEY: Key<LookupElementInteractivity> = Key.create("LookupElementInteractivity")
  }
}
