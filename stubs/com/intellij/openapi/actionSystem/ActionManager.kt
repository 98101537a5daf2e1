// Stand-in for the host platform: actions, action groups (those the descriptor declares) and
// toolbars, whose component is a panel.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import javax.swing.JComponent

open class AnAction(val templateText: String? = null) {
  val templatePresentation = Presentation()

  open fun actionPerformed(e: AnActionEvent) {}
}

open class ActionGroup(val id: String) : AnAction()

interface ActionToolbar {
  val component: JComponent
}

abstract class ActionManager {
  private val groups by lazy { PluginManagerCore.actionGroups.associateWith { ActionGroup(it) } }

  fun getAction(id: String): AnAction? = groups[id]

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ActionManagerEx.getInstanceEx()
  }
}
