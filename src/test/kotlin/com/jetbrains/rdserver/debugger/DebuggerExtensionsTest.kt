/*
 * Checks the debugger's backend extensions against a booted host's controller session. Gutter
 * breakpoint actions are filtered out. Tool window contents are synced according to their sync
 * key. Split debugger mode is on only when both host mode and a registry key allow it. The last
 * test changes process-wide state, so tearDown always restores it before ending the session.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.content.ContentImpl
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor
import com.intellij.xdebugger.XDebuggerSplitModeEnabler
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DebuggerExtensionsTest {
  private val booted = bootHost()
  private val session = ClientSessionsManager.getProjectSession(booted.project, booted.session.clientId)!!

  @AfterEach
  fun tearDown() {
    // AppMode and the registry are shared by the whole process, so the values the split mode test
    // changes are put back for later tests.
    AppMode.remoteDevHost = true
    Registry.get("xdebugger.toolwindow.split.remdev").setValue(false)
    booted.sessionLifetime.terminate()
  }

  private fun intention(name: String) = object : IntentionAction {
    override val text = name
    override val familyName = name
  }

  @Test
  fun `breakpoint gutter actions are filtered out, other actions kept`() {
    val filters = BackendIntentionActionFilter.EP_NAME.extensionList
    // A name is kept only if every registered filter accepts it; the test expects the remove,
    // disable and edit breakpoint actions to be dropped.
    val accepted = listOf("Remove breakpoint", "Disable breakpoint", "Edit breakpoint", "Add breakpoint", "Run to cursor")
      .filter { name -> filters.all { it.acceptGutterAction(intention(name), session) } }
    assertEquals(listOf("Add breakpoint", "Run to cursor"), accepted)
  }

  @Test
  fun `contents marked with the sync key are applicable, and synced only when it is true`() {
    // Answers null when no extractor applies to the content, else whether it applies and whether
    // it syncs the content.
    fun decide(mark: Boolean?): Pair<Boolean, Boolean>? {
      val content = ContentImpl(JPanel(), "tab").apply { putUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS, mark) }
      val extractor = ToolWindowContentExtractor.EP_NAME.findFirstSafe { it.isApplicable(content, session) } ?: return null
      return extractor.isApplicable(content, session) to extractor.syncContentToRemoteClient(content)
    }
    assertEquals(true to true, decide(true))
    assertEquals(true to false, decide(false))
    // Content without the sync key has no applicable extractor at all.
    assertEquals(null, decide(null))
  }

  @Test
  fun `split debugger mode needs both the remote dev host mode and its registry key`() {
    fun splitMode() = XDebuggerSplitModeEnabler.EP_NAME.extensionList.any { it.useSplitDebuggerMode() }
    // With the registry key off, split mode stays off even in host mode.
    assertEquals(false, splitMode())
    Registry.get("xdebugger.toolwindow.split.remdev").setValue(true)
    assertEquals(true, splitMode())
    AppMode.remoteDevHost = false
    assertEquals(false, splitMode())
  }
}
