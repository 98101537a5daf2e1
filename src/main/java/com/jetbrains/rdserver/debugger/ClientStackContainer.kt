/*
 * Gathers a suspend context's execution stacks for a client and completes an RD task with them.
 * Stacks may arrive in several batches. Each batch is converted to models on the EDT and appended,
 * and the batch marked last completes the task with every stack gathered so far. An error
 * completes the task with a fault. Once the lifetime ends, the container reports itself obsolete.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.getApplication
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ExecutionStackModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

class ClientStackContainer(
        val lifetime: Lifetime,
        val session: ClientProjectSession,
        val process: XDebugProcess,
        val task: RdTask<List<ExecutionStackModelBase>>
) : XSuspendContext.XExecutionStackContainer {
  override fun isObsolete(): Boolean {
    return lifetime.isNotAlive
  }

  override fun errorOccurred(errorMessage: String) {
    // The fault is reported on the EDT under this client's id, like the stacks.
    getApplication().invokeLater {
      ClientId.withClientId(session.clientId) {
        task.result.set(RdTaskResult.Fault(Exception(errorMessage)))
      }
    }
  }

  /**
   * Read and written only inside EDT callbacks, so batches land in order without locking.
   */
  private val executionStackModels = mutableListOf<ExecutionStackModelBase>()

  override fun addExecutionStack(executionStacks: List<XExecutionStack>, last: Boolean) {
    getApplication().invokeLater {
      executionStacks.mapTo(executionStackModels) { executionStack ->
        executionStack.createExecutionStackModel(session, process)
      }
      if (last) {
        ClientId.withClientId(session.clientId) {
          task.set(executionStackModels)
        }
      }
    }
  }
}
