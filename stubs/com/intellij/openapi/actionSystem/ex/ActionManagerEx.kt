// Stand-in for the host platform: the action manager that creates toolbars.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import javax.swing.JPanel

/**
 * Toolbars are empty panels here; place, group and orientation are ignored.
 */
class ActionManagerEx : ActionManager() {
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
    object : ActionToolbar { override val component = JPanel() }

  companion object {
    private val instance = ActionManagerEx()
    @JvmStatic fun getInstanceEx() = instance
  }
}
