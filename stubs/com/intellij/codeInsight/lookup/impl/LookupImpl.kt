// Stand-in for the host platform: a lookup holding its items, disposed when hidden unless it
// vetoes hiding; the base lookup manager keeps one active lookup per project.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

open class LookupImpl(val project: Project, override val editor: Editor, val arranger: LookupArranger) : UserDataHolderBase(), LookupEx, Disposable {
  val items: MutableList<LookupElement> = CopyOnWriteArrayList()
  val isLookupDisposed: Boolean get() = Disposer.isDisposed(this)

  fun addItem(item: LookupElement, matcher: PrefixMatcher): Boolean {
    arranger.registerMatcher(item, matcher)
    return items.add(item)
  }

  open fun vetoesHiding(): Boolean = false

  fun hide() {
    if (!vetoesHiding()) Disposer.dispose(this)
  }

  override fun dispose() {}
}

/** A line between groups of items. */
class SeparatorLookupElement(override val lookupString: String = "") : LookupElement()

val LookupElement.isSeparator: Boolean get() = this is SeparatorLookupElement

open class LookupManagerImpl(private val project: Project) : LookupManager() {
  @Volatile private var activeLookup: LookupImpl? = null

  override fun getActiveLookup(): LookupEx? = activeLookup

  override fun hideActiveLookup() {
    activeLookup?.hide()
  }

  override fun createLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl =
    createLookupOf(editor, items, prefix, arranger)

  @JvmName("createLookupOfItems")
  fun createLookup(editor: Editor, items: Array<out LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl =
    createLookupOf(editor, items, prefix, arranger)

  private fun createLookupOf(editor: Editor, items: Array<out LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl {
    hideActiveLookup()
    val lookup = LookupImpl(project, editor, arranger)
    for (item in items) lookup.addItem(item, CamelHumpMatcher(prefix))
    // The active lookup changes without publishing on LookupManagerListener.TOPIC in this stub,
    // unlike the platform's LookupManagerImpl, which notifies its listeners.
    activeLookup = lookup
    Disposer.register(lookup) { if (activeLookup === lookup) activeLookup = null }
    return lookup
  }
}
