/*
 * Status bar presentation that restarts a monolith IDE into split mode when its icon is clicked. A
 * click calls runAppInSplitMode, which does nothing more if the frontend was already started from
 * the backend. Otherwise performRestart checks that restarts are supported, asks for confirmation
 * and relaunches with a splitMode argument. Project-bound dialogs take their project from the
 * presentation context.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.wm.IconWidgetPresentation
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.intellij.util.Restarter
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization
import java.awt.event.MouseEvent
import javax.swing.Icon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class RunInSplitModeWidget(private val context: WidgetPresentationDataContext) : IconWidgetPresentation {
  companion object {
    private val logger = thisLogger()
  }

  /**
   * A one-element flow: the icon is emitted once and never changes.
   */
  override fun icon(): Flow<Icon> = flow { emit(AllIcons.Modules.Split) }
  override suspend fun getTooltipText() : String = SplitBackendBundle.message("widget.RunInSplitMode.text")
  override fun getClickConsumer() = { _: MouseEvent -> runAppInSplitMode() }
  
  fun runAppInSplitMode() {
    logger.info("Run app in Split mode action")
    // A frontend started from the backend means the app already runs split, so a click only logs
    // and returns.
    val isFrontendStartedFromBackend = SplitModeCustomization.getInstance().isFrontendStartedFromBackend()
    if (isFrontendStartedFromBackend) {
      logger.info("Application is running in Split Mode already. Skip restart in Split Mode action.")
      return
    }
    performRestart()
  }
  
  private fun performRestart() {
    logger.info("Perform application restart to launch in Split Mode")
    // If restart is not supported, an explanation dialog is shown and the flow ends before the
    // user is asked anything.
    if (!Restarter.isSupported()) {
      showCannotRestartDialog()
      return
    }

    // Proceed if user confirmed operation
    if (!showConfirmationDialog()) return

    // Sets splitMode as the relaunched process's main argument; this is the one difference from
    // the monolith widget's restart, which passes an empty list.
    Restarter.setMainAppArgs(listOf("splitMode"))
    // Not forced, already confirmed and restarting, so no second exit prompt is shown.
    application.exit(false, true, true)
  }

  /**
   * Both texts are built, and PluginManagerCore.isRunningFromSources picks one; outside a sources
   * run the message points to Toolbox instead.
   */
  private fun showCannotRestartDialog() {
    val project: Project = context.project
    val withSourcesMessage = "Cannot restart application in Split Mode when running from sources. </br>\n" +
                                   "Please, use \"IDEA Split\" run configuration."
    val fromToolboxMessage = "Cannot restart the IDE in Split Mode. </br>\n" +
                             "If you run from sources, please use \"IDEA Split\" run configuration." +
                             "</br></br>\n" +
                             "Otherwise, run IDE in Split Mode using Toolbox. </br>\n" +
                             "You can find this option under \"More\" button near the IDE item."
    MessagesService.getInstance().showMessageDialog(
      project = project,
      message = if (PluginManagerCore.isRunningFromSources()) withSourcesMessage else fromToolboxMessage,
      title = "Enter Split Mode",
      options = arrayOf(CommonBundle.getOkButtonText()),
      icon = UIUtil.getWarningIcon(),
      doNotAskOption = null,
      alwaysUseIdeaUI = true,
    )
  }

  private fun showConfirmationDialog(): Boolean {
    val messageText = "Do you want to restart the IDE in Split Mode?"
    val title = "Enter Split Mode"
    val answer = Messages.showYesNoDialog(context.project, messageText, title, Messages.getQuestionIcon())
    return answer == Messages.YES
  }
}
