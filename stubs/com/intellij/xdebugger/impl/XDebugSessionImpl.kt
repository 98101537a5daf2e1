// Stand-in for the host platform: a debug session. It creates its process, keeps its listeners,
// suspend context and position, passes commands to the process (resume, step and run-to let it run
// on) and, once started, is known to the project's XDebuggerManager until it stops. A session has
// a tab once one is set.
package com.intellij.xdebugger.impl

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CopyOnWriteArrayList

class XDebugSessionTab(val ui: RunnerLayoutUi, val runContentDescriptor: RunContentDescriptor)

class XDebugSessionImpl(
  override val project: Project,
  val sessionName: String,
  val executionEnvironment: ExecutionEnvironment?,
  createProcess: (XDebugSession) -> XDebugProcess,
) : XDebugSession {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  @Volatile private var stopped = false

  override val debugProcess: XDebugProcess = createProcess(this)
  override val runProfile: RunProfile? get() = executionEnvironment?.runProfile
  override var suspendContext: XSuspendContext? = null
    private set
  override var currentPosition: XSourcePosition? = null
    private set
  override lateinit var consoleView: ConsoleView
  val extraActions = CopyOnWriteArrayList<AnAction>()
  var isBreakpointMuted = false
  var sessionTab: XDebugSessionTab? = null
  val hasSessionTab: Boolean get() = sessionTab != null
  val mockRunContentDescriptorIfInitialized: RunContentDescriptor? get() = sessionTab?.runContentDescriptor
  override val ui: RunnerLayoutUi? get() = sessionTab?.ui

  /** Setting it tells the listeners that the settings changed. */
  var isPauseActionSupported = true
    set(value) { field = value; listeners.forEach { it.settingsChanged() } }

  /** Makes the session known to the debugger manager, which tells the topic that its process started. */
  fun start() = XDebuggerManager.getInstance(project).sessionStarted(this)

  fun positionReached(context: XSuspendContext, position: XSourcePosition?) {
    suspendContext = context
    currentPosition = position
    listeners.forEach { it.sessionPaused() }
  }

  override fun addSessionListener(listener: XDebugSessionListener) { listeners.add(listener) }

  override fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun stop() {
    if (stopped) return
    stopped = true
    debugProcess.stop()
    suspendContext = null
    currentPosition = null
    listeners.forEach { it.sessionStopped() }
    XDebuggerManager.getInstance(project).sessionStopped(this)
  }

  override fun pause() = debugProcess.startPausing()

  override fun resume() = resumeWith { debugProcess.resume(it) }
  override fun stepInto() = resumeWith { debugProcess.startStepInto(it) }
  override fun stepOver(ignoreBreakpoints: Boolean) = resumeWith { debugProcess.startStepOver(it) }
  override fun stepOut() = resumeWith { debugProcess.startStepOut(it) }
  override fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) = resumeWith { debugProcess.runToPosition(position, it) }

  /** Lets the process run on: clears the suspend context and position, tells the listeners, then gives [command] the old context. */
  private fun resumeWith(command: (XSuspendContext?) -> Unit) {
    val context = suspendContext
    suspendContext = null
    currentPosition = null
    listeners.forEach { it.sessionResumed() }
    command(context)
  }

  override fun toString() = "XDebugSessionImpl($sessionName)"
}

class XSourcePositionImpl private constructor(override val file: VirtualFile, override val line: Int, override val offset: Int) : XSourcePosition {
  override fun equals(other: Any?) = other is XSourcePosition && other.file == file && other.line == line && other.offset == offset
  override fun hashCode() = file.hashCode() * 31 + line
  override fun toString() = "${file.path}:$line"

  companion object {
    /** A position by line has offset -1, one by offset has line -1. */
    @JvmStatic fun create(file: VirtualFile?, line: Int): XSourcePositionImpl? = file?.let { XSourcePositionImpl(it, line, -1) }
    @JvmStatic fun createByOffset(file: VirtualFile?, offset: Int): XSourcePositionImpl? = file?.let { XSourcePositionImpl(it, -1, offset) }
  }
}
