// Stand-in for the host platform: actions, groups of actions and the action manager, which
// knows registered actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class AnAction(val templateText: String? = null)

open class DefaultActionGroup : AnAction() {
  private val children = CopyOnWriteArrayList<AnAction>()

  fun add(action: AnAction) { children.add(action) }

  fun getChildren(actionManager: ActionManager?): Array<AnAction> = children.toTypedArray()
}

@Service
class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) { actions[id] = action }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    @JvmStatic fun getInstance(): ActionManager = service()
  }
}
