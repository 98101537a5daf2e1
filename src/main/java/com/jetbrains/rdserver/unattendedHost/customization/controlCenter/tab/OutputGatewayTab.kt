/*
 * Shows the backend logs as read-only plain text in a vertically scrolling tab. The text is filled
 * once when the control is built. A loop tied to the given lifetime then re-reads it on a
 * background coroutine every two seconds and hands each result to a UI coroutine. getLogs is the
 * single source for both the first fill and each refresh, returning the text of
 * BackendLogsReader.readLogsFromTheEnd.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeTextBoxSettings
import com.jetbrains.ide.model.uiautomation.BeTextControl
import com.jetbrains.ide.model.uiautomation.BeTextControlWithLanguage
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.diagnostics.BackendLogsReader
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import kotlinx.coroutines.delay

class OutputGatewayTab : GatewayControlCenterTabProvider {
  val id: String = "OutputGatewayTab"

  override val title: String = SplitBackendBundle.message("backend.control.center.output.tab")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    return scrollablePanel(
      scrollbarPolicy = BeScrollbarPolicy.VERTICAL
    ) {
      // Read-only because each refresh replaces the whole text, so any user edit would be
      // overwritten anyway.
      val control = BeTextControl(BeTextBoxSettings()).apply {
        settings.readonly.set(true)
      }

      val languageControl = BeTextControlWithLanguage(
        projectId = project.getRdProjectId(),
        textControl = control,
        language = RdLanguage("Plain"),
        label = null,
        unveilButton = false
      )

      // Initial fill, so the tab is not empty during the first two-second wait.
      languageControl.textControl.text.set(getLogs())

      // Re-read the logs every two seconds and push them to the text control on the UI thread
      lifetime.launchLongBackground {
        // The loop has no exit of its own and ends only when its coroutine is cancelled, which the
        // suspending delay and join calls observe.
        while (true) {
          delay(2000)
          val logs = getLogs()
          val job = lifetime.launchOnUi {
              languageControl.textControl.text.set(logs)
          }
          // Waiting for the UI update means the next delay and read start only after the previous
          // text was set, so updates never queue up.
          job.join()
        }
      }

      // The last expression of the panel lambda becomes the panel's content.
      languageControl
    }
  }

  private fun getLogs(): String {
    return BackendLogsReader.readLogsFromTheEnd().readText
  }
}
