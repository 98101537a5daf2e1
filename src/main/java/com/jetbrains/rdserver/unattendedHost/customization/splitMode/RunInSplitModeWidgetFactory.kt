/*
 * Creates the split-mode status bar presentation and controls where it appears. It serves as a
 * StatusBarWidgetFactory for the ID, name and visibility queries. It also serves as a
 * WidgetPresentationFactory that builds RunInSplitModeWidget from the supplied context; the
 * coroutine scope is not passed on. All visibility and configurability answers come from one
 * predicate.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WidgetPresentation
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.intellij.openapi.wm.WidgetPresentationFactory
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope

class RunInSplitModeWidgetFactory : StatusBarWidgetFactory, WidgetPresentationFactory {
  override fun getId(): String = "RunInSplitModeWidget"
  override fun getDisplayName(): String = SplitBackendBundle.message("widget.RunInSplitMode.text")

  override fun isEnabledByDefault(): Boolean = isMonolithInInternalMode()
  override fun isAvailable(project: Project): Boolean = isMonolithInInternalMode()
  override fun canBeEnabledOn(statusBar: StatusBar): Boolean = isMonolithInInternalMode()

  override fun isConfigurable(): Boolean = isMonolithInInternalMode()
  override fun createPresentation(context: WidgetPresentationDataContext, scope: CoroutineScope): WidgetPresentation {
    return RunInSplitModeWidget(context)
  }

  /**
   * True only for an internal-mode application whose current session is local and which has no
   * REMOTE sessions. These conditions mirror the monolith factory's check, which needs a
   * controller session and no GUEST sessions.
   */
  private fun isMonolithInInternalMode(): Boolean {
    return (ApplicationManager.getApplication().isInternal
            && ApplicationManager.getApplication().currentSession.isLocal
            && ClientSessionsManager.getAppSessions(ClientKind.REMOTE).isEmpty())
  }
}
