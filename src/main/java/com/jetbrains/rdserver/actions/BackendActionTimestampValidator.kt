package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendActionTimestampValidator {
  companion object {
    /**
     * Implementations are found by this extension point name, so it must match the name used where
     * they are registered.
     */
    val EP = ExtensionPointName<BackendActionTimestampValidator>("com.intellij.rdserver.actionTimestampValidator")
  }

  /**
   * Validates the timestamps requested for an action against the actual set of timestamps.
   *
   * @param session the client application session
   * @param actionId the ID of the action being performed
   * @param requestSet the set of action timestamps from the request
   * @param actualSet the set of actual action timestamps
   */
  fun validate(session: ClientAppSession, actionId: String, requestSet: ActionTimestampSet, actualSet: ActionTimestampSet): TimestampUpgradeResult?
}
