/*
 * Claims any tool window tab carrying the SYNC_TAB_TO_REMOTE_CLIENTS user data, then syncs it only
 * when that value is true.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor

/**
 * Discovers content marked with the `SYNC_TAB_TO_REMOTE_CLIENTS` user data
 */
class DefaultToolWindowContentExtractor : ToolWindowContentExtractor {
  override fun isApplicable(content: Content, session: ClientProjectSession): Boolean {
    return content.getUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS) != null
  }

  /**
   * A flag set to false still makes the extractor applicable, but this returns false, so such
   * content is claimed yet not synced.
   */
  override fun syncContentToRemoteClient(content: Content): Boolean {
    return content.getUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS) == true
  }
}
