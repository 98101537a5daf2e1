/*
 * Extension point for adjusting an extra debugger tab's Content, given its SessionTabInfo and the
 * DebuggerSessionModel. Implementations are registered under the name held in EP.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.DebuggerSessionModel
import com.jetbrains.codeWithMe.model.SessionTabInfo

interface DebuggerAdditionalTabCustomizer {
  fun customize(content: Content, sessionTabInfo: SessionTabInfo, sessionModel: DebuggerSessionModel)

  companion object {
    val EP = ExtensionPointName<DebuggerAdditionalTabCustomizer>("com.intellij.rdserver.debuggerAdditionalTabsCustomizer")
  }
}
