/*
 * Checks how completion items turn into protocol items, and how a custom preview is found again by
 * item id. Items come from a LookupElement whose presentation a lambda adjusts, and a live
 * template element. The conversion is asynchronous and answers a promise, which the tests wait on
 * for up to five seconds. The preview lookup is checked under each condition that makes it answer
 * null: a lookup that is not a LookupImpl, a terminated lifetime, and a released editor.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementCustomPreviewHolder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.CompletionPresentationPart
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompletionItemsTest {
  private val booted = bootHost()
  private val editor = EditorFactory.getInstance().createEditor(DocumentImpl(""), booted.project)
  private val lookup = LookupImpl(booted.project, editor, LookupArranger())

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  /**
   * Renders the default presentation first and then applies the test's adjustments on top of it.
   */
  private class Item(override val lookupString: String, val render: LookupElementPresentation.() -> Unit = {}) : LookupElement() {
    override fun renderElement(presentation: LookupElementPresentation) {
      super.renderElement(presentation)
      presentation.render()
    }
  }

  @Test
  fun `items become protocol items with their text, parts, type, rank and kind`() {
    val styled = Item("styled") {
      itemText = "Styled"
      typeText = "Type"
      isStrikeout = true
      isItemTextUnderlined = true
      isItemTextBold = true
      isItemTextItalic = true
      // The fragment is not grayed and is italic, and the test expects it to take the element's
      // strikeout as well.
      tailFragments.add(LookupElementPresentation.TextFragment("(x)", false, true))
    }
    val underlined = Item("under") {
      isItemTextUnderlined = true
      isItemTextItalic = true
    }
    // blockingGet waits for up to 5000 ms, and !! fails the test if no list comes back.
    val items = convertToProtocolAsync(listOf(styled, underlined, LiveTemplateLookupElement("sout")), lookup).blockingGet(5000)!!
    assertEquals(listOf("Styled", "under", "sout"), items.map { it.text })
    // Ranks count down by position: with three items, the first gets 3 and the last gets 1.
    assertEquals(listOf(3, 2, 1), items.map { it.rank })
    // A strikeout wins over an underline, and bold wins over italic. The styled item has all four,
    // so its text part is StrikeOut and Bold. The italic tail keeps the strikeout but stays
    // Italic.
    assertEquals(listOf(CompletionPresentationPart("Styled", false, EffectStyle.StrikeOut, FontStyle.Bold),
                        CompletionPresentationPart("(x)", false, EffectStyle.StrikeOut, FontStyle.Italic)), items[0].presentation.parts)
    // With no strikeout and no bold, the underline becomes StraightUnderline and italic is kept.
    assertEquals(listOf(CompletionPresentationPart("under", false, EffectStyle.StraightUnderline, FontStyle.Italic)), items[1].presentation.parts)
    assertEquals("Type", items[0].typeText)
    // Only the live template element is typed TemplateItem.
    assertEquals(listOf(CompletionItemType.Default, CompletionItemType.Default, CompletionItemType.TemplateItem), items.map { it.itemType })
    assertTrue(items.all { it.isInsertHandlerNonInteractive && !it.hasCustomPreview && !it.isSeparator })
    // An empty list with no lookup yields a promise that has already succeeded.
    assertTrue(convertToProtocolAsync(emptyList(), null).isSucceeded())
  }

  @Test
  fun `a custom preview is found by item id only while lifetime, project and editor live and for a LookupImpl`() {
    val preview = object : IntentionPreviewInfo {}
    val item = object : LookupElement(), LookupElementCustomPreviewHolder {
      override val lookupString = "p"
      override fun getPreview() = preview
    }
    // The converted item must report a custom preview, and its id is the key getCustomPreview
    // searches by.
    val id = convertToProtocolAsync(listOf(item), lookup).blockingGet(5000)!!.single().apply { assertTrue(hasCustomPreview) }.id
    val session = ClientSessionsManager.getProjectSession(booted.project, booted.session.clientId)!!
    val notLookupImpl = object : Lookup {
      override val editor = this@CompletionItemsTest.editor
    }
    runBlocking {
      // While everything is alive and the lookup is a LookupImpl, the exact preview object comes
      // back.
      assertSame(preview, getCustomPreview(Lifetime.Eternal, session, editor, lookup, id))
      assertNull(getCustomPreview(Lifetime.Eternal, session, editor, notLookupImpl, id))
      // A lifetime terminated before the call is enough to get null.
      assertNull(getCustomPreview(LifetimeDefinition().apply { terminate() }, session, editor, lookup, id))
      // Releasing the editor is done last, because after it every lookup with this editor answers
      // null.
      EditorFactory.getInstance().releaseEditor(editor)
      assertNull(getCustomPreview(Lifetime.Eternal, session, editor, lookup, id))
    }
  }
}
