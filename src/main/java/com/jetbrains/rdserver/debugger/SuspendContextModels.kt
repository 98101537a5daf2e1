package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.codeWithMe.model.DebuggerSessionModel
import com.jetbrains.codeWithMe.model.SuspendContextModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ExecutionStackModelBase
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Whether the session stopped in this context is at an enabled line breakpoint: its current
 * position's file and line hold one. False when no session of the project is stopped here.
 */
fun XSuspendContext.tryGuessIsOnBreakpoint(session: ClientProjectSession): Boolean {
  val manager = XDebuggerManager.getInstance(session.project)
  val position = manager.debugSessions.firstOrNull { it.suspendContext === this }?.currentPosition ?: return false
  return manager.breakpointManager.allBreakpoints.any { it.isEnabled && it.line == position.line && it.file == position.file }
}

/**
 * The model of this suspend context for the client: its active stack at once, all stacks on
 * request, each request's stacks collected by a ClientStackContainer.
 */
@RequiresEdt
fun XSuspendContext.createSuspendContextModel(session: ClientProjectSession, process: XDebugProcess): SuspendContextModel {
  val model = SuspendContextModel(activeExecutionStack?.createExecutionStackModel(session, process))
  model.computeExecutionStacks.set { lifetime, _ ->
    val task = RdTask<List<ExecutionStackModelBase>>()
    computeExecutionStacks(ClientStackContainer(lifetime, session, process, task))
    task
  }
  return model
}

/**
 * Keeps the session's settings (breakpoints muted) in step with the client's model: the client's
 * changes go to the session while the model's [lifetime] lasts; with [initModelFromSession] the
 * model first takes the session's values.
 */
internal fun syncSessionSettingsWithModel(lifetime: Lifetime, session: XDebugSession, model: DebuggerSessionModel, initModelFromSession: Boolean) {
  val sessionImpl = session as? XDebugSessionImpl ?: return
  if (initModelFromSession) model.areBreakpointsMuted.set(sessionImpl.isBreakpointMuted)
  model.areBreakpointsMuted.change.advise(lifetime) { sessionImpl.isBreakpointMuted = it }
}
