// Stand-in for the host platform: actions, groups of actions and toolbars (whose component is a
// panel), and the action manager, which knows registered actions and the descriptor's groups by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

open class AnAction(val templateText: String? = null) {
  val templatePresentation = Presentation()

  open fun actionPerformed(e: AnActionEvent) {}
}

open class ActionGroup(val id: String? = null, templateText: String? = null) : AnAction(templateText)

interface ActionToolbar {
  val component: JComponent
}

abstract class ActionManager {
  private val actions by lazy { ConcurrentHashMap(PluginManagerCore.actionGroups.associateWith { ActionGroup(it) as AnAction }) }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ActionManagerEx.getInstanceEx()
  }
}
