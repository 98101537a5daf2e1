/*
 * Turns a Swing component shown in a debug session's extra tab into an integer id for remote
 * clients, by wrapping it as a directly transferred component tied to the tab's coroutine scope.
 * Looking a component up by id always yields null here.
 */
package com.jetbrains.rdserver.debugger.serializer

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.debugger.impl.shared.XDebugSessionAdditionalTabComponentConverter
import com.intellij.util.asDisposable
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

internal class BackendXDebugSessionAdditionalTabComponentConverter : XDebugSessionAdditionalTabComponentConverter {
  override fun convertToId(project: Project, sessionTabScope: CoroutineScope, component: JComponent): Int? {
    // Local or missing client sessions give null, so only remote sessions get an id.
    val session = ClientSessionsUtil.getCurrentSessionOrNull(project)?.takeIf(ClientProjectSession::isRemote) ?: return null
    // The transfer's lifetime ends when the tab's scope is cancelled.
    val lifetime = createLifetime(sessionTabScope.asDisposable())
    val luxComponent = createDirectTransferComponent(lifetime, session.appSession, component)
    // Null when the transferred component is not a BeneluxView.
    return (luxComponent as? BeneluxView)?.luxId
  }

  override fun getComponent(project: Project, id: Int): JComponent? {
    return null
  }
}
