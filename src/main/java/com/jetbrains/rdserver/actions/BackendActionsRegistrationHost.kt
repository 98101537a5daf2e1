package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BackendActionModel
import com.jetbrains.rd.actions.ActionProvider

/**
 * Registers backend actions for a remote client, so that its frontend can show them and invoke
 * them by their ids.
 */
class BackendActionsRegistrationHost(private val session: ClientAppSession) {
  /**
   * Registers [action] (and, with [withChildren], the actions of a group) and gives the model the frontend shows.
   */
  fun createModel(action: AnAction, withChildren: Boolean): BackendActionModel {
    val children = if (withChildren && action is DefaultActionGroup) action.getChildren(null).map { createModel(it, true) } else emptyList()
    return BackendActionModel(ActionProvider.register(action, session), action.templateText, children)
  }

  companion object {
    /** Null for a session that is not a remote client's. */
    fun getInstance(session: ClientAppSession): BackendActionsRegistrationHost? = session.getService(BackendActionsRegistrationHost::class.java)
  }
}
