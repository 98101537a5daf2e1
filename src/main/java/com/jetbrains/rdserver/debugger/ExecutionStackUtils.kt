/*
 * Builds the protocol model of an execution stack. The id from BackendDebuggerHost, the display
 * name and the top frame are filled eagerly. The remaining frames are computed only on request:
 * each computeFrames call returns an RdTask that is handed to a ClientFrameContainer while the
 * stack computes frames from the requested first index.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XExecutionStack
import com.jetbrains.codeWithMe.model.ExecutionStackModel
import com.jetbrains.codeWithMe.model.StackFrameModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.StackFrameModelBase

fun XExecutionStack.createExecutionStackModel(session: ClientProjectSession, process: XDebugProcess) = ExecutionStackModel(
  BackendDebuggerHost.getInstance(session).getOrCreateStackId(this),
  displayName,
  safeCreateTopFrameModel(session, process)).apply {
  // A new task and container are created for each request and bound to that request's lifetime.
  computeFrames.set { lifetime, arg ->
    val task = RdTask<List<StackFrameModelBase>>()
    val container = ClientFrameContainer(lifetime, session, process, this@createExecutionStackModel, task)
    computeStackFrames(arg.firstFrameIndex, container)
    task
  }
}

/**
 * Catching every Throwable means the stack model is still created, with a null top frame, even
 * when building that frame fails.
 */
private fun XExecutionStack.safeCreateTopFrameModel(session: ClientProjectSession, process: XDebugProcess): StackFrameModel? =
  try {
    topFrame?.let { it.createStackFrameModel(session, process, this) }
  }
  catch (t : Throwable) {
    // A failure while building the top frame is treated as no top frame
    null
  }
