// Stand-in for the host platform: actions, groups of actions and toolbars (whose component is a
// panel), and the action manager, which knows registered actions and the descriptor's groups by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

abstract class AnAction(val templateText: String? = null)

open class ActionGroup(val id: String? = null, templateText: String? = null) : AnAction(templateText)

open class DefaultActionGroup : ActionGroup() {
  private val children = CopyOnWriteArrayList<AnAction>()

  fun add(action: AnAction) { children.add(action) }

  fun getChildren(actionManager: ActionManager?): Array<AnAction> = children.toTypedArray()
}

interface ActionToolbar {
  val component: JComponent
}

abstract class ActionManager {
  private val actions by lazy { ConcurrentHashMap(PluginManagerCore.actionGroups.associateWith { ActionGroup(it) as AnAction }) }

  fun registerAction(id: String, action: AnAction) { actions[id] = action }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ActionManagerEx.getInstanceEx()
  }
}
