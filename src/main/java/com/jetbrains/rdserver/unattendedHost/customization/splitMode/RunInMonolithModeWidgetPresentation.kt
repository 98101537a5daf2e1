/*
 * Handles clicks on the monolith-mode status bar icon by restarting the IDE without split-mode
 * arguments. The checks run in a fixed order: a controller session must exist, restart must be
 * supported and the user must confirm. Any failure stops the flow before clients are notified or
 * the IDE restarts. Dialogs are bound to the project given at construction.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.Consumer
import com.intellij.util.Restarter
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import java.awt.event.MouseEvent
import javax.swing.Icon

internal class RunInMonolithModeWidgetPresentation(private val project: Project) : StatusBarWidget.IconPresentation {
  companion object {
    private val logger = thisLogger()
  }

  override fun getIcon(): Icon = AllIcons.Modules.Split
  override fun getTooltipText(): String = SplitBackendBundle.message("widget.RunInMonolithMode.text")
  override fun getClickConsumer() = Consumer<MouseEvent> { runInMonolithMode() }


  fun runInMonolithMode() {
    logger.info("Run app in Monolith Mode action")
    // Without an application or a controller session there is no one to notify, so the flow logs
    // an error and stops before any dialog.
    val controllerSession = applicationOrNull?.getControllerSessionOrNull()
    if (controllerSession == null) {
      logger.error("Unable to switch to Monolith Mode. Controller session is not initialized")
      return
    }
    
    // Restart support is checked before confirmation, so the user is never asked to agree to a
    // restart that cannot happen.
    if (!Restarter.isSupported()) {
      showCannotRestartDialog()
      return
    }

    // Proceed if user confirmed operation
    if (!showConfirmationDialog()) return

    // Clients are told the host is closing, with reason EXIT, before the exit begins and while the
    // connection still exists.
    notifyControllerAboutRestart(controllerSession)
    performRestart()
  }

  private fun notifyControllerAboutRestart(session: ClientAppSession) {
    logger.info("Notify a controller about host restart")
    ConnectionManagerProvider.getConnectionManager(session).notifyClientsAboutHostClose(
      session,
      UnattendedHostTerminationReason.EXIT
    )
  }

  private fun showCannotRestartDialog() {
    MessagesService.getInstance().showMessageDialog(
      project = project,
      message = if (PluginManagerCore.isRunningFromSources())
        "Cannot restart application in Monolith Mode when running from sources. </br>\n" +
        "Please, use \"IDEA\" run configuration."
      else
        "Cannot restart the IDE in Monolith Mode. </br>\n" +
        "If you run from sources, please use \"IDEA\" run configuration." +
        "</br></br>\n" +
        "Otherwise, just run IDE application yourself. </br>" ,
      title = "Enter Monolith Mode",
      options = arrayOf(CommonBundle.getOkButtonText()),
      icon = UIUtil.getWarningIcon(),
      doNotAskOption = null,
      alwaysUseIdeaUI = true
    )
  }
  
  private fun showConfirmationDialog(): Boolean {
    val messageText = "Do you want to restart the IDE in Monolith Mode?"
    val title = "Enter Monolith Mode"
    val answer = Messages.showYesNoDialog(project, messageText, title, Messages.getQuestionIcon())
    // Any answer other than YES, including closing the dialog, counts as a refusal.
    return answer == Messages.YES
  }
  private fun performRestart() {
    logger.info("Perform application restart to launch in Monolith Mode")
    // An empty list gives the relaunched process no splitMode argument, unlike the split widget's
    // restart, which passes one.
    Restarter.setMainAppArgs(emptyList())
    // The arguments mean not forced, already confirmed and restart, so the IDE exits without
    // asking again and then relaunches.
    application.exit(false, true, true)
  }
}
