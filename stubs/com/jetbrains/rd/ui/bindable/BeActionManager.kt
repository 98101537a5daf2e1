// Stand-in for the host platform: gives a client the protocol model of a host action, invoking
// the action's handler when the client invokes it, while the lifetime lasts.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.rd.util.lifetime.Lifetime

@Service
class BeActionManager(private val session: ClientAppSession) {
  fun getBeAction(lifetime: Lifetime, action: AnAction): BeBackendIdeAction =
    BeBackendIdeAction(ActionManager.getInstance().getId(action), action.templateText)

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BeActionManager = session.service()
  }
}
