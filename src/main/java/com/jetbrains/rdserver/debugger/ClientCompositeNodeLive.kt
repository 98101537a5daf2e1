/*
 * Exposes a debugger node's children to a client as a live list that grows in batches, rather than
 * as one finished result. The constructor queues the hand-off of the list to the task on the EDT.
 * Each later batch and each too-many-children notice is queued on the EDT after that hand-off.
 * Calls that come after the lifetime has ended are dropped.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.getApplication
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.codeWithMe.model.ChildrenListLive
import com.jetbrains.codeWithMe.model.ImmutableListChildrenWrapper
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValueEntityModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseOnce

class ClientCompositeNodeLive(
        private val lifetime: Lifetime,
        session: ClientProjectSession,
        process: XDebugProcess,
        task: RdTask<ChildrenListLive>) : ClientCompositeNodeBase(session, process) {

  private val liveList = ChildrenListLive()

  init {
    // The live list is handed to the task on the EDT
    getApplication().invokeLater {
      task.set(liveList)
    }
  }

  override fun taskSetChildrenList(children: List<ValueEntityModelBase>) {
    if (lifetime.isNotAlive) return
    getApplication().invokeLater {
      liveList.children.add(ImmutableListChildrenWrapper(children))
    }
  }

  override fun taskSetErrorMessage(errorMessage: String) {
  }

  override fun tooManyChildren(remaining: Int, addNextChildren: Runnable) {
    if (lifetime.isNotAlive) return
    getApplication().invokeLater {
      // Each notice subscribes once to the client's next-children request, and that subscription
      // ends with the node's lifetime.
      liveList.getNextChildren.adviseOnce(lifetime) {
        addNextChildren.run()
      }
      // Tells the client how many children remain unshown.
      liveList.tooManyChildren.set(remaining)
    }
  }

}
