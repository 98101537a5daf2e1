/*
 * Collects a stack's frames for a client and completes an RD task with them. Frames may arrive in
 * several batches. Each batch is converted to frame models on the EDT and appended, and only the
 * batch flagged last completes the task with the whole list. An error completes the task with a
 * fault instead. The container reports itself obsolete once the lifetime ends.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.getApplication
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.StackFrameModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

class ClientFrameContainer(val lifetime: Lifetime, val session: ClientProjectSession, val process: XDebugProcess,
                           private val stack: XExecutionStack,
                           val task: RdTask<List<StackFrameModelBase>>) : XExecutionStack.XStackFrameContainer {
  override fun isObsolete(): Boolean {
    return lifetime.isNotAlive
  }

  override fun errorOccurred(errorMessage: String) {
    getApplication().invokeLater {
      ClientId.withClientId(session.clientId) {
        task.result.set(RdTaskResult.Fault(Exception(errorMessage)))
      }
    }
  }

  /**
   * Read and written only inside EDT callbacks, so batches append in arrival order without
   * locking.
   */
  private val stackFrameModels = mutableListOf<StackFrameModelBase>()

  override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
    getApplication().invokeLater {
      stackFrameModels.addAll(stackFrames.map { stackFrame ->
        stackFrame.createStackFrameModel(session, process, stack)
      })
      if (last) {
        ClientId.withClientId(session.clientId) {
          task.set(stackFrameModels)
        }
      }
    }
  }
}
