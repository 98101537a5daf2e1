// Stand-in for the host platform: lookups (completion popups), the arranger that keeps each
// item's matcher, the project's lookup manager and its listener topic.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface Lookup {
  val editor: Editor
}

interface LookupEx : Lookup

open class LookupArranger {
  private val matchers = HashMap<LookupElement, PrefixMatcher>()

  fun registerMatcher(item: LookupElement, matcher: PrefixMatcher) {
    matchers[item] = matcher
  }

  /**
   * An item with no registered matcher gives null in this stub, while the platform's arranger
   * throws an AssertionError for it.
   */
  fun itemMatcher(item: LookupElement): PrefixMatcher? = matchers[item]
}

abstract class LookupManager {
  abstract fun getActiveLookup(): LookupEx?

  abstract fun hideActiveLookup()

  abstract fun createLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupEx

  companion object {
    @JvmStatic fun getInstance(project: Project): LookupManager = project.getService(LookupManager::class.java)!!
  }
}

interface LookupManagerListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    @JvmField val TOPIC = Topic("LookupManagerListener", LookupManagerListener::class.java)
  }
}
