/*
 * Turns IDE lookup elements into protocol completion items for a remote client and later finds a
 * chosen item's custom preview by its id. convertToProtocolAsync runs attachProtocolItems off the
 * UI thread. attachProtocolItems renders each element through buildCompletionItem and
 * toCompletionPresentation, and gives it a fresh id from the global counter. It also records each
 * id and its element in a map stored on the lookup. getCustomPreview reads that map, so a preview
 * resolves only for ids produced by an earlier conversion against the same lookup.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementCustomPreviewHolder
import com.intellij.codeInsight.lookup.LookupElementInsertStopper
import com.intellij.codeInsight.lookup.LookupElementInteractivity
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.codeInsight.lookup.impl.isSeparator
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.completionItemText

import java.util.concurrent.atomic.AtomicInteger

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Shared by all lookups, so ids keep rising across calls and are not reused; the first id handed
 * out is 1.
 */
private val idCounter = AtomicInteger()

// Maps protocol item ids to their lookup elements so previews can be resolved later
private val REMOTE_COMPLETION_ID_KEY = Key.create<MutableMap<Int, LookupElement>>("remote.completion.id.key")

/**
 * An empty list resolves at once without scheduling work. Otherwise the conversion runs as a
 * non-blocking read action on the application pool, and only the protocol half of each pair is
 * returned.
 */
fun convertToProtocolAsync(items: List<LookupElement>, lookup: LookupImpl?): Promise<List<CompletionItem>> {
  if (items.isEmpty()) return Promises.resolvedPromise(emptyList<CompletionItem>())
  return ReadAction.nonBlocking<List<CompletionItem>> {
    attachProtocolItems(items, lookup, lookup?.arranger).map { (item, _) -> item }
  }.submit(AppExecutorUtil.getAppExecutorService())
}

private fun attachProtocolItems(
  items: List<LookupElement?>, userDataHolder: UserDataHolder? = null, arranger: LookupArranger? = null
): List<Pair<CompletionItem, LookupElement>> {
  // Repeated calls on one lookup add to the same map, so ids from earlier batches stay resolvable.
  // With a null holder the new map is never stored, and its ids cannot be found later.
  val map = userDataHolder?.getUserData(REMOTE_COMPLETION_ID_KEY) ?: LinkedHashMap<Int, LookupElement>().also { map ->
    userDataHolder?.putUserData(REMOTE_COMPLETION_ID_KEY, map)
  }

  return items.mapIndexed { i, item ->
    ProgressManager.checkCanceled()
    // A null element yields no item, but it still uses up its index i, so the numbers given to
    // later items do not change.
    if (item == null) return@mapIndexed null
    buildCompletionItem(items, item, i, arranger, map) to item
  }.filterNotNull()
}

private fun buildCompletionItem(
  items: List<LookupElement?>,
  item: LookupElement,
  i: Int,
  arranger: LookupArranger?,
  map: MutableMap<Int, LookupElement>
): CompletionItem {
  val presentation = LookupElementPresentation()
  // An element with an expensive renderer is rendered by that renderer, and its lookup string is
  // sent as speculative insert text. Otherwise the plain renderElement is used and no such text is
  // sent.
  val speculativeInsert = item.expensiveRenderer?.let {
    val string = item.lookupString
    @Suppress("UNCHECKED_CAST")
    (it as LookupElementRenderer<LookupElement>).renderElement(item, presentation)
    string
  } ?: run {
    item.renderElement(presentation)
    null
  }

  // The prefix is set only when the arranger's matcher is a CamelHumpMatcher; otherwise it is
  // null.
  val prefix = (arranger?.itemMatcher(item) as? CamelHumpMatcher)?.toString()
  val interactive = item.getUserData(LookupElementInteractivity.KEY)?.isInsertHandlerInteractive(item) ?: false
  val itemKind = if (item is LiveTemplateLookupElement) CompletionItemType.TemplateItem else CompletionItemType.Default
  val id = idCounter.incrementAndGet()
  // The element is registered before the item is returned, so the id can be resolved by
  // getCustomPreview.
  map[id] = item

  // items.size - i gives earlier elements larger values: with three elements they get 3, 2 and 1.
  // The item text falls back to the lookup string when rendering set none.
  return CompletionItem(
    presentation.itemText ?: item.lookupString,
    presentation.toCompletionPresentation(),
    presentation.typeText,
    presentation.icon?.toModel(),
    id,
    items.size - i,
    itemKind,
    emptyList(),
    prefix,
    0,
    !interactive,
    item.isWorthShowingInAutoPopup,
    speculativeInsert,
    item.`as`(LookupElementCustomPreviewHolder::class.java) != null,
    item.`as`(LookupElementInsertStopper::class.java) != null,
    item.isSeparator,
  )
}

/**
 * With no item text, only the tail fragments are emitted. For the item text, strikeout takes
 * precedence over underline and bold over italic.
 */
private fun LookupElementPresentation.toCompletionPresentation(): CompletionPresentationModel = completionItemText {
  itemText?.let {
    append(
      CompletionPresentationPart(
        it,
        isTypeGrayed,
        when {
          isStrikeout -> EffectStyle.StrikeOut
          isItemTextUnderlined -> EffectStyle.StraightUnderline
          else -> EffectStyle.None
        },
        when {
          isItemTextBold -> FontStyle.Bold
          isItemTextItalic -> FontStyle.Italic
          else -> FontStyle.Regular
        }
      )
    )
  }

  // Tail fragments take only strikeout from the item. Grayed and italic come from each fragment.
  tailFragments.forEach {
    append(
      CompletionPresentationPart(
        it.text,
        it.isGrayed,
        if (isStrikeout) EffectStyle.StrikeOut else EffectStyle.None,
        if (it.isItalic) FontStyle.Italic else FontStyle.Regular
      )
    )
  }
}

/**
 * Returns null for a lookup that is not a LookupImpl, a dead lifetime, or a disposed project or
 * editor. It also returns null for an unknown id or an element with no preview holder. The lookup
 * runs inside a read action that waits until the project's documents are committed.
 */
suspend fun getCustomPreview(lifetime: Lifetime, session: ClientProjectSession, editor: Editor, lookup: Lookup, id: Int): IntentionPreviewInfo? {
  if (lookup !is LookupImpl) return null
  return when {
    lifetime.isNotAlive -> null
    session.project.isDisposed -> null
    editor.isDisposed -> null
    else -> constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      lookup.getUserData(REMOTE_COMPLETION_ID_KEY)
        ?.get(id)
        ?.`as`(LookupElementCustomPreviewHolder::class.java)
        ?.getPreview()
    }
  }
}
