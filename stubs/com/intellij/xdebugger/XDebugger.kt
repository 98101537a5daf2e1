// Stand-in for the host platform: the debugger's sessions, processes, source positions and the
// project's debugger manager. The manager keeps the started sessions and tells the project's
// XDebuggerManager.TOPIC when their processes start and stop.
package com.intellij.xdebugger

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.XSourcePositionImpl
import java.util.concurrent.CopyOnWriteArrayList

interface Obsolescent {
  fun isObsolete(): Boolean = false
}

interface XSourcePosition {
  val file: VirtualFile
  val line: Int
  val offset: Int
}

interface XExpression {
  val expression: String
}

/** A debugged process; the session's commands come to its start/resume/stop methods. */
abstract class XDebugProcess(val session: XDebugSession) {
  abstract val processHandler: ProcessHandler
  open fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {}
  open fun startStepOver(context: XSuspendContext?) {}
  open fun startStepInto(context: XSuspendContext?) {}
  open fun startStepOut(context: XSuspendContext?) {}
  open fun startPausing() {}
  open fun resume(context: XSuspendContext?) {}
  open fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {}
  open fun stop() {}
  open val framesViewCustomizationAllowed: Boolean get() = false
  open val defaultFramesViewKey: String? get() = null
}

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionResumed() {}
  fun sessionStopped() {}
  fun stackFrameChanged() {}
  fun settingsChanged() {}
}

interface XDebugSession {
  val project: Project
  val debugProcess: XDebugProcess
  val suspendContext: XSuspendContext?
  val currentPosition: XSourcePosition?
  val runProfile: RunProfile?
  val ui: RunnerLayoutUi?
  val consoleView: ConsoleView
  fun addSessionListener(listener: XDebugSessionListener)
  fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable)
  fun stop()
  fun pause()
  fun resume()
  fun stepInto()
  fun stepOver(ignoreBreakpoints: Boolean)
  fun stepOut()
  fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean)

  companion object {
    @JvmField val DATA_KEY: DataKey<XDebugSession> = DataKey.create("XDebugSessionTab.XDebugSession")
  }
}

interface XDebuggerManagerListener {
  fun processStarted(debugProcess: XDebugProcess) {}
  fun processStopped(debugProcess: XDebugProcess) {}
  fun currentSessionChanged(previousSession: XDebugSession?, currentSession: XDebugSession?) {}
}

@Service(Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) {
  private val sessions = CopyOnWriteArrayList<XDebugSessionImpl>()
  val breakpointManager = XBreakpointManager()

  val debugSessions: Array<XDebugSession> get() = sessions.toTypedArray()

  @Volatile var currentSession: XDebugSession? = null
    private set

  /** Adds the session, makes it current and tells the topic that its process started. */
  fun sessionStarted(session: XDebugSessionImpl) {
    sessions.add(session)
    setCurrentSession(session)
    project.messageBus.syncPublisher(TOPIC).processStarted(session.debugProcess)
  }

  /** Removes the session and tells the topic that its process stopped. */
  fun sessionStopped(session: XDebugSessionImpl) {
    if (!sessions.remove(session)) return
    if (currentSession == session) setCurrentSession(sessions.lastOrNull())
    project.messageBus.syncPublisher(TOPIC).processStopped(session.debugProcess)
  }

  private fun setCurrentSession(session: XDebugSession?) {
    val previous = currentSession
    currentSession = session
    if (previous != session) project.messageBus.syncPublisher(TOPIC).currentSessionChanged(previous, session)
  }

  companion object {
    @JvmField val TOPIC = Topic("XDebuggerManager", XDebuggerManagerListener::class.java)

    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}

/** Positions are built from a file and a line (offset -1) or from an offset (line -1). */
@Service
class XDebuggerUtil {
  /**
   * The platform fills in the other coordinate from the file's document, while here it stays -1,
   * so a position made by line reports offset -1 and one made by offset reports line -1.
   */
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? = XSourcePositionImpl.create(file, line)

  fun createPositionByOffset(file: VirtualFile?, offset: Int): XSourcePosition? = XSourcePositionImpl.createByOffset(file, offset)

  companion object {
    @JvmStatic fun getInstance(): XDebuggerUtil = service()
  }
}

interface XNamedTreeNode {
  val name: String?
}

interface XDebuggerSplitModeEnabler {
  fun useSplitDebuggerMode(): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<XDebuggerSplitModeEnabler>("com.intellij.xdebugger.splitDebuggerModeEnabler")
  }
}
