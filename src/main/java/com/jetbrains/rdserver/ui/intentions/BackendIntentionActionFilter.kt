package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Decides which gutter intention actions a client is offered: an action is shown only if every
 * filter accepts it.
 */
interface BackendIntentionActionFilter {
  fun acceptGutterAction(action: IntentionAction, session: ClientProjectSession): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<BackendIntentionActionFilter>("com.intellij.rdserver.intentionActionFilter")
  }
}

/** The action's id that does not change with its context: its family name. */
fun IntentionAction.getPersistentStringId(): String = familyName
