/*
 * Hides certain breakpoint intentions from the gutter menu by comparing each action's persistent
 * string id against a fixed set.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import com.jetbrains.rdserver.ui.intentions.getPersistentStringId

class DebuggerIntentionActionFilter : BackendIntentionActionFilter {
  override fun acceptGutterAction(action: IntentionAction, session: ClientProjectSession): Boolean {
    // The match is exact on the persistent id, and any action whose id is not in the set is kept.
    // The session argument is not consulted.
    return action.getPersistentStringId() !in gutterIntentionsToIgnore
  }

  companion object {
    // This list should contain intention ids to exclude from the gutter menu
    private val gutterIntentionsToIgnore = setOf("Remove breakpoint", "Disable breakpoint", "Edit breakpoint")
  }
}
