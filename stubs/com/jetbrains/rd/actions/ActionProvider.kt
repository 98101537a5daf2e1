// Stand-in for the host's protocol library: the actions registered for each client session under
// ids by which the client invokes them.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import java.util.WeakHashMap

object ActionProvider {
  private val ids = WeakHashMap<ClientAppSession, MutableMap<String, AnAction>>()

  @JvmStatic fun register(action: AnAction, session: ClientAppSession): String = synchronized(ids) {
    val actions = ids.getOrPut(session) { LinkedHashMap() }
    getId(action, session) ?: "backend.action.${actions.size}".also { actions[it] = action }
  }

  @JvmStatic fun getId(action: AnAction, session: ClientAppSession): String? =
    synchronized(ids) { ids[session]?.entries?.firstOrNull { it.value === action }?.key }

  @JvmStatic fun getAction(id: String, session: ClientAppSession): AnAction? = synchronized(ids) { ids[session]?.get(id) }
}
