// Stand-in for the host platform: a group of actions (a toolbar or menu).
package com.intellij.openapi.actionSystem

abstract class ActionGroup(templateText: String? = null) : AnAction(templateText)
