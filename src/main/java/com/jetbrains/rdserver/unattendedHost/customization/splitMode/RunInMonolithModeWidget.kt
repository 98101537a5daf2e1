/*
 * Status bar widget for the monolith-mode switch: it registers under a fixed ID and hands its
 * icon, tooltip and click handling to RunInMonolithModeWidgetPresentation.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget

internal class RunInMonolithModeWidget(private val project: Project) : StatusBarWidget {
  override fun ID(): String = "RunInMonolithModeWidget"
  override fun getPresentation(): StatusBarWidget.WidgetPresentation = RunInMonolithModeWidgetPresentation(project)
}
