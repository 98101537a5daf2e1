package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.util.messages.Topic

/**
 * Hears of each lookup the project's lookup manager creates, for any client.
 */
interface BackendLookupListener {
  companion object {
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<BackendLookupListener> = Topic(BackendLookupListener::class.java)
  }

  fun lookupShown(lookup: LookupImpl)
}
