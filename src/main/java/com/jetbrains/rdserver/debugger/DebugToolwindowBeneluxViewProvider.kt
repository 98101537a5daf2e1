/*
 * Turns a debugger tool window component into a BeneluxDebugToolwindowView for a remote client. It
 * reads the XDebugSession from the component's data context and resolves the client's project
 * session. It then asks BackendDebuggerHost to send the lux component for the debug process and
 * returns a view carrying the project id and lux id.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.ide.model.uiautomation.BeneluxDebugToolwindowView
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.util.BeneluxViewProvider
import java.awt.Component

class DebugToolwindowBeneluxViewProvider : BeneluxViewProvider {
  override fun createBeneluxView(lifetime: Lifetime, session: ClientAppSession?, component: Component, luxAdapter: LuxPanelAdapter): BeneluxView? {
    val dataContext = DataManager.getInstance().getDataContext(component)
    // A component with no debug session in its data context is not handled and yields null without
    // logging.
    val xDebugSession = dataContext.getData(XDebugSession.DATA_KEY) ?: return null

    // A missing client session is logged as an error, unlike a missing project session below,
    // which returns null silently.
    if (session == null) {
      Logger.getInstance(DebugToolwindowBeneluxViewProvider::class.java).error("No session provided")
      return null
    }

    val project = xDebugSession.project
    val projectSession = session.getProjectSession(project) ?: return null
    val luxId = luxAdapter.luxId
    BackendDebuggerHost.getInstance(projectSession).sendDebuggerLuxComponent(lifetime, luxId, xDebugSession.debugProcess)
    return BeneluxDebugToolwindowView(projectSession.project.getRdProjectId(), luxId)
  }
}
