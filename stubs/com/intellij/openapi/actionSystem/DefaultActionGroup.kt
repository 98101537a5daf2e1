// Stand-in for the host platform: a group of actions made in code, an action's presentation and
// the event an action is performed with.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class Presentation {
  var isPopupGroup: Boolean = false
}

class AnActionEvent

open class DefaultActionGroup(name: String? = null, val description: String? = null, val icon: Icon? = null) : ActionGroup(null, name) {
  private val children = CopyOnWriteArrayList<AnAction>()

  fun add(action: AnAction) { children.add(action) }

  fun getChildren(actionManager: ActionManager?): Array<AnAction> = children.toTypedArray()
}
