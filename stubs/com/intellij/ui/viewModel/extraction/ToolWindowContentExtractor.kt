// Stand-in for the host platform: extensions that pick tool window contents to send to clients.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.ui.content.Content

interface ToolWindowContentExtractor {
  fun isApplicable(content: Content, session: ClientProjectSession): Boolean
  fun syncContentToRemoteClient(content: Content): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowContentExtractor>("com.intellij.toolWindowContentExtractor")
    @JvmField val SYNC_TAB_TO_REMOTE_CLIENTS: Key<Boolean> = Key.create("SYNC_TAB_TO_REMOTE_CLIENTS")
  }
}
