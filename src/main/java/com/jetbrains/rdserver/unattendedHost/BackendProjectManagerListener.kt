/*
 * Before a project's save on close, fires closingProjectBeforeSave on the controller session's
 * protocol model, on the UI thread and under that session's client id, when the reopen-editors
 * registry flag is on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.UIUtil
import com.jetbrains.rdserver.core.getProtocolModel

class BackendProjectManagerListener : ProjectManagerListener {
  override fun projectClosingBeforeSave(project: Project) {
    // With no controller session there is nothing to notify, so it returns early.
    val controllerSession: ClientProjectSession = getControllerSessionOrNull(project) ?: return

    if (Registry.`is`("editor.rd.reopen.editors.on.frontend")) {
      UIUtil.invokeLaterIfNeeded {
        // Sets the controller's client id as current while the event is fired.
        ClientId.withExplicitClientId(controllerSession.clientId) {
          getProtocolModel(controllerSession).closingProjectBeforeSave.fire(Unit)
        }
      }
    }
  }
}
