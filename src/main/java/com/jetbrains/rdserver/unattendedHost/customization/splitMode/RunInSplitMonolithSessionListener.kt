/*
 * Once a client project session is initialized, asks the project's status bar widget manager to
 * refresh both mode widgets, so their factories check availability again against the new session
 * state.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

private class RunInSplitMonolithSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    session.project.service<StatusBarWidgetsManager>().updateWidget(RunInSplitModeWidgetFactory::class.java)
    session.project.service<StatusBarWidgetsManager>().updateWidget(RunInMonolithModeWidgetFactory::class.java)
  }
}
