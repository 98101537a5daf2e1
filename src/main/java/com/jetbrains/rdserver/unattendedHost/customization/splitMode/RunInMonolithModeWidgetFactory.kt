/*
 * Creates the monolith-mode status bar widget and decides where it appears. Every visibility and
 * configurability query goes through one predicate, so the widget is either offered everywhere or
 * nowhere, depending on the current application state. createWidget then builds a new
 * RunInMonolithModeWidget for each project. The factory ID matches the widget's own ID string.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.rdserver.SplitBackendBundle

class RunInMonolithModeWidgetFactory : StatusBarWidgetFactory {
  override fun getId(): String = "RunInMonolithModeWidget"
  override fun getDisplayName(): String = SplitBackendBundle.message("widget.RunInMonolithMode.text")

  override fun isEnabledByDefault() = isSplitInInternalMode()
  override fun isAvailable(project: Project) = isSplitInInternalMode()
  override fun canBeEnabledOn(statusBar: StatusBar) = isSplitInInternalMode()

  override fun isConfigurable(): Boolean = isSplitInInternalMode()
  override fun createWidget(project: Project): StatusBarWidget {
    return RunInMonolithModeWidget(project)
  }

  /**
   * True only for an internal-mode application whose current session is the controller and which
   * has no GUEST sessions attached; if any one of the three conditions fails, the widget is not
   * offered.
   */
  private fun isSplitInInternalMode(): Boolean {
    return (ApplicationManager.getApplication().isInternal
            && ApplicationManager.getApplication().currentSession.isController
            && ClientSessionsManager.getAppSessions(ClientKind.GUEST).isEmpty())
  }
}
