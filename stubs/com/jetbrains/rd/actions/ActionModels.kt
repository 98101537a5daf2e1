// Stand-in for the protocol library: an action as the model a client registers, under its id in
// the action manager (else its class name) and its text.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.util.lifetime.Lifetime

fun AnAction.toBeModel(lifetime: Lifetime, session: ClientAppSession): ActionRegistrationModel? =
  ActionRegistrationModel(ActionManager.getInstance().getId(this) ?: javaClass.name, templateText)
