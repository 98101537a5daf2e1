/*
 * Shared fakes and helpers for the debugger tests. startSession builds an XDebugSessionImpl on the
 * event dispatch thread with a RecordingProcess, a console and optionally a tab, and Frame, Stack
 * and Context give it a suspend context whose positions lie in the shared light file. onEdt runs a
 * block synchronously on the AWT event queue and returns its value, and await and fault poll an
 * RdTask until it has a result. debugger and awaitDebuggerBound read a client session's debugger
 * model and wait for the host to bind it.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.XDebugSessionTab
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.codeWithMe.model.debuggerModel
import com.jetbrains.rdserver.waitFor
import java.awt.EventQueue

/** A debug process that records the commands the session passes on. */
class RecordingProcess(session: XDebugSession, override val processHandler: ProcessHandler) : XDebugProcess(session) {
  /**
   * Commands in the order received; tests compare the whole list and its size.
   */
  val calls = ArrayList<String>()
  override fun startStepInto(context: XSuspendContext?) { calls += "stepInto" }
  override fun startStepOver(context: XSuspendContext?) { calls += "stepOver" }
  override fun startStepOut(context: XSuspendContext?) { calls += "stepOut" }
  override fun startPausing() { calls += "pause" }
  override fun resume(context: XSuspendContext?) { calls += "resume" }
  /**
   * Logs the target line so tests can tell which position arrived.
   */
  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) { calls += "runTo ${position.line}" }
  override fun stop() { calls += "stop" }
}

class Config(override val name: String) : RunConfiguration

/**
 * One light file shared by every frame and test, so file ids bound from it match positions in
 * frames.
 */
val file = LightVirtualFile("Main.kt")

/**
 * A frame at the given line of file, shown as frame plus its line, with fixed children and an
 * optional evaluator.
 */
class Frame(val line: Int, private val children: XValueChildrenList = XValueChildrenList(), private val evaluator0: XDebuggerEvaluator? = null) : XStackFrame() {
  override val sourcePosition get() = XSourcePositionImpl.create(file, line)
  override val evaluator get() = evaluator0
  override fun customizePresentation(component: ColoredTextContainer) = component.append("frame $line", SimpleTextAttributes.REGULAR_ATTRIBUTES)
  override fun computeChildren(node: XCompositeNode) = node.addChildren(children, true)
}

class Stack(private val frames: List<XStackFrame>) : XExecutionStack("main") {
  override val topFrame get() = frames.first()
  /**
   * Frames from firstFrameIndex on are handed over as the last batch; an index past the end gives
   * an empty list.
   */
  override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) = container.addStackFrames(frames.drop(firstFrameIndex), true)
}

class Context(vararg frames: XStackFrame) : XSuspendContext() {
  /**
   * The stack is named main, which tests read back as the active stack's display name.
   */
  override val activeExecutionStack = Stack(frames.toList())
}

/**
 * Must not be called on the event dispatch thread itself, since invokeAndWait throws there; an
 * exception from action comes back wrapped in InvocationTargetException.
 */
fun <T> onEdt(action: () -> T): T {
  var result: T? = null
  EventQueue.invokeAndWait { result = action() }
  // The cast is unchecked because result is declared nullable; a null produced by action is passed
  // through as is.
  @Suppress("UNCHECKED_CAST") return result as T
}

/** Waits for the task's value; a fault is thrown. */
fun <T> RdTask<T>.await(): T {
  // Polls until the task holds a result of any kind.
  waitFor { result.valueOrNull != null }
  // Success yields the value, Fault rethrows its error, and any other result fails with cancelled.
  return when (val r = result.value) {
    is RdTaskResult.Success -> r.value
    is RdTaskResult.Fault -> throw r.error
    else -> error("cancelled")
  }
}

/**
 * The message of whatever await threw, or null when the task succeeded.
 */
fun <T> RdTask<T>.fault(): String? = runCatching { await() }.exceptionOrNull()?.message

/**
 * The debugger model of this client session's protocol model.
 */
fun ClientProjectSession.debugger() = getProtocolModel().debuggerModel

/** Waits until the client's debugger host has bound its model. */
fun ClientProjectSession.awaitDebuggerBound() = waitFor { debugger().getAvailableLineBreakpoints.handler != null }

/** A debug session of [environment] for [handler]'s process with a console, a tab (unless [withTab] is false), started. */
fun startSession(project: Project, environment: ExecutionEnvironment = ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), project, Config("app"), null),
                 withTab: Boolean = true, handler: ProcessHandler = ProcessHandler(), init: (XDebugSessionImpl) -> Unit = {}): XDebugSessionImpl = onEdt {
  // The session is named after the run profile, and its RecordingProcess uses the given handler.
  XDebugSessionImpl(project, environment.runProfile.name, environment) { RecordingProcess(it, handler) }.apply {
    consoleView = ConsoleViewImpl(project, EditorFactory.getInstance().createEditor(DocumentImpl("out"), project))
    if (withTab) {
      // The descriptor carries the environment's execution id, which the session model reports as
      // executionId.
      val descriptor = RunContentDescriptor(consoleView, debugProcess.processHandler, null, sessionName).also { it.executionId = environment.executionId }
      sessionTab = XDebugSessionTab(RunnerLayoutUiImpl(), descriptor)
    }
    // init runs before start, so what it adds is in place when the session starts.
    init(this)
    start()
  }
}
