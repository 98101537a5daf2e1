/*
 * Mirrors the backend IDE debugger into one client project session's protocol model and runs debug
 * requests that come from that client. On creation, it first registers a handler that lists the
 * breakpoint types available at an editor line. It then picks one of two paths. The light path is
 * for controller sessions with the registry flag on: it forwards only the current suspend
 * position, hover-popup toggles and per-process port-forwarding sessions. The full path mirrors
 * each debug process as a DebuggerSessionModel, with its tabs, console, actions and suspend
 * context, and it also serves the client's start command. Both paths react to XDebuggerManager
 * topic events, and stack and frame ids live in weak maps used only on the EDT.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withClientId
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutorRegistryImpl
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.dashboard.RunDashboardManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.impl.isOfSameType
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.UIExperiment
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorMouseHoverPopupControl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.XNamedTreeNode
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.intellij.xdebugger.impl.ui.allowFramesViewCustomization
import com.intellij.xdebugger.impl.ui.getDefaultFramesViewKey
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.jetbrains.codeWithMe.model.AdditionalActions
import com.jetbrains.codeWithMe.model.DebuggerModel
import com.jetbrains.codeWithMe.model.DebuggerSessionModel
import com.jetbrains.codeWithMe.model.InitialSessionData
import com.jetbrains.codeWithMe.model.LightSuspendContextModel
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.SessionTabInfo
import com.jetbrains.codeWithMe.model.StartCommandResult
import com.jetbrains.codeWithMe.model.StopActionModel
import com.jetbrains.codeWithMe.model.debuggerModel
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.PauseActionModel
import com.jetbrains.rd.ide.model.ResumeActionModel
import com.jetbrains.rd.ide.model.RunToPositionActionModel
import com.jetbrains.rd.ide.model.StepIntoActionModel
import com.jetbrains.rd.ide.model.StepOutActionModel
import com.jetbrains.rd.ide.model.StepOverActionModel
import com.jetbrains.rd.platform.codeWithMe.debugger.CommonDebuggerHost
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.adviseOnUserInput
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import com.jetbrains.rdserver.execution.configurations.isIdBased
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.toolWindow.createBeTab
import com.jetbrains.rdserver.toolWindow.createContentBeControl
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rd.actions.toBeModel
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance exists per client project session. serviceLifetime, which comes from the base
 * class, is the parent of every process, tab and subscription lifetime created here, so ending the
 * service ends all of them.
 */
class BackendDebuggerHost(private val session: ClientProjectSession, private val coroutineScope: CoroutineScope) : CommonDebuggerHost() {
  /**
   * Holds each debug process synchronized by the full path, with its model and lifetime. Entries
   * are added only by createSessionModel and removed in processStopped. The check in
   * syncDebugProcessToProtocol0 rejects a second entry for the same process.
   */
  val processMap = ViewableMap<XDebugProcess, DebugProcessInfo>()
  /**
   * Used only by the light path. An entry exists only when port-forwarding setup returned a
   * session for that process.
   */
  private val processToPFSession = ConcurrentHashMap<XDebugProcess, SessionPortForwarding>()
  /**
   * Used only by the light path. Each entry is a child of serviceLifetime and is terminated and
   * removed in processStopped.
   */
  private val luxLifetimeMap = ConcurrentHashMap<XDebugProcess, LifetimeDefinition>()
  /**
   * The connection has this host as its parent Disposable, so both XDebuggerManager subscriptions
   * end when the host is disposed.
   */
  private val connection = project.messageBus.connect(this)

  init {
    // The light or full path is chosen once, at start. Changing the registry value later does not
    // switch a running host to the other path.
    serviceLifetime.launchOnUi {
      bindWithModelAnyDebugger()

      if (useLuxDebugger(session.appSession)) {
        bindWithModelLuxDebugger()
      } else {
        bindWithModel()
      }
    }
  }

  override val debuggerModel: DebuggerModel
    get() = session.protocolModel.debuggerModel

  private val project: Project
    get() = session.project

  /**
   * Publishes the process's port-forwarding session under luxId for the lifetime the caller gives.
   * It does nothing if the process is unknown or got no session. Because the two lifetimes are
   * intersected, the entry goes away when either the caller's lifetime or the process ends.
   */
  fun sendDebuggerLuxComponent(lifetime: Lifetime, luxId: Int, debugProcess: XDebugProcess) {
    val processLifetime = luxLifetimeMap[debugProcess] ?: return
    val pfSession = processToPFSession[debugProcess] ?: return
    runInEdt {
      debuggerModel.pfSessions.addUnique(lifetime intersect processLifetime, luxId, pfSession)
    }
  }

  private fun bindWithModelLuxDebugger() {
    // Posts the clear to the EDT through coroutineScope, so it can be called from listener
    // threads.
    fun clearSuspendContext() {
      coroutineScope.launch(Dispatchers.EDT) {
        debuggerModel.suspendContext.set(null)
      }
    }

    // Always reads the manager's current session, even when the event came from another session.
    // With no current session it returns early, and the model keeps its last value.
    fun updateSuspendContext() {
      val debugSession = XDebuggerManager.getInstance(project).currentSession ?: return
      val context = debugSession.suspendContext
      if (context == null) {
        clearSuspendContext()
        return
      }
      val position = debugSession.currentPosition
      val file = position?.file
      // The file id is bound only when both a position and a file exist. A position without a file
      // gives a null id but still a line number.
      val id = if (position == null || file == null) null else file.bind(session.appSession, false)
      val suspendContextModel = LightSuspendContextModel(
        id,
        position?.line,
        context.tryGuessIsOnBreakpoint(session)
      )
      coroutineScope.launch(Dispatchers.EDT) {
        debuggerModel.suspendContext.set(suspendContextModel)
      }
    }

    connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        // Events that arrive after the service ended are ignored, so no child is made of a dead
        // lifetime.
        if (serviceLifetime.isNotAlive) return
        val sessionModelLifetimeDef = LifetimeDefinition(serviceLifetime)
        luxLifetimeMap[debugProcess] = sessionModelLifetimeDef
        // Setup may return null; sendDebuggerLuxComponent then ignores this process.
        val pfSession = PortForwardingSessionUtils.setupPortForwardingSession(sessionModelLifetimeDef.lifetime, session.appSession, debugProcess.processHandler, debugToolWindowPortLabel)
        if (pfSession != null) {
          processToPFSession[debugProcess] = pfSession
        }
        // Pause, resume and frame changes each rebuild the model from the current session; a stop
        // clears it.
        debugProcess.session.addSessionListener(object : XDebugSessionListener {
          override fun sessionPaused() {
            updateSuspendContext()
          }

          override fun sessionResumed() {
            updateSuspendContext()
          }

          override fun sessionStopped() {
            clearSuspendContext()
          }

          override fun stackFrameChanged() {
            updateSuspendContext()
          }
        })
        // A hover listener is added for every started process, and each one is disposed when that
        // process stops. Only toggles for this project are forwarded.
        EditorMouseHoverPopupControl.getInstance().addListener({ holder, isDisabled ->
          if (holder == project) {
            // The model is written on the EDT, like the other model writes on this path.
            runInEdt {
              debuggerModel.isMouseHoverPopupsEnabled.set(!isDisabled)
            }
          }
        }, sessionModelLifetimeDef.lifetime.createNestedDisposable())
      }

      // The EDT task terminates the per-process lifetime, which disposes the hover listener and
      // the port-forwarding session made in processStarted. The liveness check skips this work
      // once the service is gone.
      override fun processStopped(debugProcess: XDebugProcess) {
        runInEdt {
          if (serviceLifetime.isNotAlive) return@runInEdt
          luxLifetimeMap.remove(debugProcess)?.terminate()
          processToPFSession.remove(debugProcess)
        }
      }

      // Re-reads the suspend state whenever the current session switches. If the new session is
      // null, the model keeps its old value, because updateSuspendContext returns early.
      override fun currentSessionChanged(previousSession: XDebugSession?, currentSession: XDebugSession?) {
        if (serviceLifetime.isNotAlive) return
        updateSuspendContext()
      }
    })
  }

  private fun bindWithModelAnyDebugger() {
    // Answers a client request with the icons of the line breakpoint types that fit a line in one
    // of that client's editors. An unknown text control id gives an empty list.
    debuggerModel.getAvailableLineBreakpoints.setSuspendPreserveClientId(Dispatchers.EDT) { _, (textControlId, line) ->
      val editor = BackendEditorHost.getInstance(session.appSession).tryGetOwnRemoteEditor(textControlId)
                   ?: return@setSuspendPreserveClientId emptyList()
      val position = XSourcePositionImpl.create(editor.virtualFile, line.toInt())
      // Any failure in the read action gives an empty list, except cancellation. Cancellation is
      // rethrown so the suspending handler still stops when cancelled.
      val breakpointTypes = try {
        readAction {
          XBreakpointUtil.getAvailableLineBreakpointTypes(project, position!!, editor)
        }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        emptyList<XLineBreakpointType<*>>()
      }
      // Types whose icon cannot be turned into a model are left out of the answer.
      breakpointTypes.mapNotNull { it.enabledIcon.toModel() }
    }
  }

  private fun bindWithModel() {
    // One-off processing of currently live processes.
    // The debuggerModel.sessions field is populated here.
    val sessionList = XDebuggerManager.getInstance(project).debugSessions
    // The lambda parameter shadows the host's session, so this.session below means the client
    // session. Sessions that are already paused get their suspend context here, since they will
    // send no new sessionPaused event.
    sessionList.forEach { session ->
      syncDebugProcessToProtocol(session.debugProcess)?.let { model ->
        session.suspendContext?.let { suspendContext ->
          model.suspendContext.set(suspendContext.createSuspendContextModel(this.session, session.debugProcess))
        }
      }
    }

    connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        // Work runs under this client's id and is deferred to the UI thread. initSessionFromRemote
        // runs before the sync, so the client's muted flag is already on the session when the
        // model reads the session settings.
        withClientId(session.clientId) {
          serviceLifetime.launchOnUi {
            initSessionFromRemote(debugProcess.session)
            syncDebugProcessToProtocol(debugProcess)
          }
        }
      }

      // Processes that were never synchronized, for example because of missing run access, are not
      // in processMap and are skipped. Terminating the lifetime also clears the process's tabMap.
      override fun processStopped(debugProcess: XDebugProcess) {
        withClientId(session.clientId) {
          serviceLifetime.launchOnUi {
            val info = processMap.remove(debugProcess) ?: return@launchOnUi
            debuggerModel.sessions.remove(info.model)
            info.processLifetime.terminate()
          }
        }
      }

      // This path keeps a suspend context on each session model, so a change of current session
      // needs no handling.
      override fun currentSessionChanged(previousSession: XDebugSession?, currentSession: XDebugSession?) {
      }
    })

    // Start command
    debuggerModel.startCommand.set { _, (settingsId, commandId, sessionData) ->
      val result = RdTask<StartCommandResult>()
      // Both checks throw through error, so the call fails before any run starts. Full run access
      // is required, and the configuration must match settingsId by uniqueID.
      if (ClientPermissionManager.getInstance(session).getRunAccess() != RunAccessLevel.FullAccess) error(SplitBackendBundle.message("message.no.run.permissions"))
      val settings = RunManager.getInstance(project).allSettings.firstOrNull { it.uniqueID == settingsId } ?: error(
        SplitBackendBundle.message("message.failed.to.find.configuration"))
      val executor = DefaultDebugExecutor.getDebugExecutorInstance()
      // The execution environment carries four values that are read later: START_COMMAND_ID and
      // STARTER_CLIENT_ID in createDebuggerSessionModel, SESSION_DATA in initSessionFromRemote,
      // and SESSION_START_RESULT in setSessionStartResult.
      val envDataContext = CustomizedDataContext.withSnapshot(DataContext.EMPTY_CONTEXT) { sink: DataSink ->
        sink[START_COMMAND_ID] = commandId
        sink[STARTER_CLIENT_ID] = session.clientId
        sink[SESSION_DATA] = sessionData
        sink[SESSION_START_RESULT] = result
      }

      // This connection has no parent disposable. The listener below is the only thing that
      // disconnects it.
      val connect = project.messageBus.connect()
      with(connect) {
        // Stop listening once the debug executor has started or failed to start
        subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
          override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
            // The match is by executor id only. The first debug start or failure in the project
            // disconnects the listener, whichever run it belongs to.
            if (executorId == executor.id) connect.disconnect()
          }

          override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
            if (executorId == executor.id) connect.disconnect()
          }
        })
      }

      // A controller session runs the configuration under its own client id; any other session
      // runs it as the local client.
      val runUnderClientId = when {
        session.isController -> session.clientId
        else -> ClientId.localId
      }
      withClientId(runUnderClientId) {
        ExecutorRegistryImpl.RunnerHelper.run(project, settings.configuration, settings, envDataContext, executor)
      }

      // The task goes back still pending. setSessionStartResult completes it once the started
      // process has been synchronized, or has failed to be.
      result
    }
  }


  private fun initSessionFromRemote(session: XDebugSession) {
    // Only sessions launched through startCommand carry SESSION_DATA. All other sessions keep
    // their own muted state.
    val data = (session as? XDebugSessionImpl)?.executionEnvironment?.dataContext?.getData(SESSION_DATA)
    if (data == null) return
    (session as XDebugSessionImpl).isBreakpointMuted = data.areBreakpointsMuted
  }

  // Region Stack/Frame mapping
  internal fun getOrCreateStackId(stack: XExecutionStack): Int {
    // The id maps and the counter are not synchronized, so all access must stay on the EDT.
    ThreadingAssertions.assertEventDispatchThread()
    // Ids start at 0 and are never reused. The counter is shared with frame ids.
    return stackIdMap.getOrPut(stack) { stackIdCounter++ }
  }

  /**
   * Frames take ids from the same counter as stacks, so a frame id never equals a stack id. For
   * example, if the first stack gets 0, its first frame gets 1 and the next new stack gets 2. The
   * reverse map feeds tryGetFrameById.
   */
  fun getOrCreateFrameId(stack: XExecutionStack?, frame: XStackFrame): Int {
    ThreadingAssertions.assertEventDispatchThread()
    val id = frameIdMap[frame]
    if (id == null) {
      frameIdMap[frame] = stackIdCounter
      idFrameMap[stackIdCounter] = frame
      // With a null stack, no entry is stored, so tryGetStackByFrame returns null for this frame.
      if (stack != null) {
        frameStackMap[frame] = stack
      }
      stackIdCounter++
      return stackIdCounter - 1
    }
    return id
  }

  fun tryGetFrameById(id: Int): XStackFrame? {
    // Returns null once the frame has been collected, because the map holds its values weakly.
    return idFrameMap[id]
  }

  fun tryGetStackByFrame(frame: XStackFrame): XExecutionStack? {
    return frameStackMap[frame]
  }

  /**
   * Both keys and values are weak, so an entry disappears when either the frame or its stack is
   * collected.
   */
  private val frameStackMap: MutableMap<XStackFrame, XExecutionStack> = ContainerUtil.createWeakKeyWeakValueMap()
  /**
   * Weak keys let collected frames drop out; an id handed to the client then no longer resolves.
   */
  private val frameIdMap = WeakHashMap<XStackFrame, Int>()
  private val idFrameMap = ContainerUtil.createWeakValueMap<Int, XStackFrame>()
  private val stackIdMap = WeakHashMap<XExecutionStack, Int>()
  /**
   * Never reset, so ids keep growing for the whole life of the host.
   */
  private var stackIdCounter = 0
  // endregion

  //----------------------------------------------------------------- Session Tab synchronization -----------------------------------------------------------------------

  private var additionalSessionTabId: Int = 1

  /**
   * Sends the tab contents that already exist, then listens for later ones. The listener is
   * disposed with debugSessionTabLifetime, and a warning or error is logged when the session type
   * or the missing tab blocks the sync.
   */
  private fun syncSessionTabContent(sessionModel: DebuggerSessionModel, debugProcess: XDebugProcess, debugSessionTabLifetime: Lifetime) {
    val session = debugProcess.session as? XDebugSessionImpl ?: run {
      logger.warn("debugProcess.session is not a XDebugSessionImpl, skipping session tabs synchronization")
      return
    }
    val sessionTab = session.sessionTab ?: run {
      logger.error("Session tab is not initialized, failed to synchronize session tabs")
      return
    }
    val contents = sessionTab.ui.contents
    contents.forEach { content ->
      addSessionTabContentToProtocol(sessionModel, debugProcess, content, debugSessionTabLifetime)
      customizeTabContent(content, debugProcess)
    }

    sessionTab.ui.addListener(object : ContentManagerListener {
      override fun contentAdded(event: ContentManagerEvent) {
        // Added contents are handled later on the EDT through invokeLater, after the content
        // manager has finished adding them.
        application.invokeLater {
          addSessionTabContentToProtocol(sessionModel, debugProcess, event.content, debugSessionTabLifetime)
          customizeTabContent(event.content, debugProcess)
        }
      }

      override fun contentRemoved(event: ContentManagerEvent) {
        // Contents that were never sent to the client have no tab info, so nothing is removed for
        // them.
        val tabInfo = processMap[debugProcess]?.tabMap?.get(event.content) ?: return
        sessionModel.additionalSessionTabs.tabs.remove(tabInfo)
        processMap[debugProcess]?.tabMap?.remove(event.content)
      }
    }, debugSessionTabLifetime.createNestedDisposable())
  }

  /**
   * Needs the tab info stored by addSessionTabContentToProtocol. Contents that an extractor
   * skipped reach the warning branch. Each registered customizer gets the content, its tab info
   * and the session model.
   */
  fun customizeTabContent(content: Content, debugProcess: XDebugProcess) {
    val debuggerProcessInfo = processMap[debugProcess]
    val tabInfo = debuggerProcessInfo?.tabMap?.get(content)
    if (debuggerProcessInfo == null || tabInfo == null) {
      logger.warn("Not null debuggerProcessInfo was expected here")
      return
    }

    DebuggerAdditionalTabCustomizer.EP.forEachExtensionSafe {
      it.customize(content, tabInfo, debuggerProcessInfo.model)
    }
  }

  private fun addSessionTabContentToProtocol(sessionModel: DebuggerSessionModel, debugProcess: XDebugProcess, content: Content,
                                             debugSessionTabLifetime: Lifetime) {
    // The first applicable extractor decides. With no extractor, or if it declines to sync, the
    // content stays on the host only.
    val extractor = ToolWindowContentExtractor.EP_NAME.findFirstSafe { it.isApplicable(content, session) } ?: return
    if (!extractor.syncContentToRemoteClient(content)) return
    try {
      // Only ToolWindowContentExtractorEx can ask for direct transfer; every other extractor uses
      // the converted control.
      val needsDirectTransfer = (extractor as? ToolWindowContentExtractorEx)?.useDirectTransfer ?: false
      val tab = createDebuggerContentTab(content, debugSessionTabLifetime, needsDirectTransfer)
      // Tab ids are counted across all processes of this host, start at 1 and are never reused.
      val index = additionalSessionTabId++
      val tabInfo = SessionTabInfo(index, tab)
      processMap[debugProcess]?.tabMap?.put(content, tabInfo)
      sessionModel.additionalSessionTabs.tabs.add(tabInfo)
    }
    catch (e: Exception) {
      logger.error("Failed to synchronize debugger tab \"${content.displayName}\"", e)
    }
  }

  private fun createDebuggerContentTab(content: Content, debugSessionTabLifetime: Lifetime, useDirectTransfer: Boolean): BeTab {
    // The tab lives while both the session tab and the service are alive
    val beTabLifetime = debugSessionTabLifetime intersect serviceLifetime

    // The extractor's flag picks between a direct-transfer component and a control converted from
    // the content; both are bound to the intersected lifetime.
    val component = if (useDirectTransfer) createDirectTransferComponent(beTabLifetime, session.appSession, content.component) else content.createContentBeControl(TrackOptions(session.appSession), beTabLifetime)
    return createBeTab(beTabLifetime, content, component)
  }

  /**
   * Completes the pending start task only for sessions launched by this host's client through
   * startCommand. Other sessions lack the keys or have a different starter id and return early. A
   * second call sets the same task again.
   */
  private fun setSessionStartResult(debugProcess: XDebugProcess, value: Boolean) {
    logger.info("Trying to set `$value` for start command: ${debugProcess.session}")
    val session = debugProcess.session as? XDebugSessionImpl ?: return
    val dc = session.executionEnvironment?.dataContext ?: return
    // Only the host of the client that issued the start command answers it.
    if (dc.getData(STARTER_CLIENT_ID) != this.session.clientId) return
    val result = dc.getData(SESSION_START_RESULT) ?: return
    logger.info("Start command result found, setting `$value` for: ${debugProcess.session}")
    result.set(StartCommandResult(value))
  }

  private fun isRunInServices(debugProcess: XDebugProcess): Boolean {
    // Profiles that are not run configurations are never treated as run in Services.
    val runConfiguration = debugProcess.session.runProfile as? RunConfiguration ?: return false
    return RunDashboardManager.getInstance(project).isShowInDashboard(runConfiguration)
  }

  /**
   * A synchronized model reports true. A skipped process, returned as null, reports false. A throw
   * also reports false before it is rethrown, so the client's start task does not stay pending.
   */
  private fun syncDebugProcessToProtocol(debugProcess: XDebugProcess): DebuggerSessionModel? {
    try {
      val result = syncDebugProcessToProtocol0(debugProcess)
      setSessionStartResult(debugProcess, result != null)
      return result
    } catch (exception: Throwable) {
      logger.error("Failed to sync debug process to protocol", exception)
      setSessionStartResult(debugProcess, false)
      throw exception
    }
  }

  /**
   * Returns null when the process is not mirrored: when run access is disabled, when a controller
   * runs it in Services, or when the session has no tab yet.
   */
  private fun syncDebugProcessToProtocol0(debugProcess: XDebugProcess): DebuggerSessionModel? {
    //If the client doesn't have run permissions it shouldn't see the UI for running configurations
    if (ClientPermissionManager.getInstance(session).getRunAccess() == RunAccessLevel.Disabled) {
      logger.info("Not synchronizing debug session ${debugProcess.session} because client doesn't have run access, clientId: ${session.clientId}")
      return null
    }
    if (session.isController && isRunInServices(debugProcess)) {
      logger.info("Not synchronizing debug session ${debugProcess.session} because it is run in Services view, clientId: ${session.clientId}")
      return null
    }
    // A duplicate fails through check. The wrapper catches this, reports false and rethrows.
    check(!processMap.contains(debugProcess)) { "$debugProcess is already in processMap" }
    fun createSessionModel(): DebuggerSessionModel {
      // The process lifetime is nested in serviceLifetime. The content lifetime ends when the tab
      // component stops being displayable, or it falls back to the process lifetime when there is
      // no tab.
      val processLifetime = serviceLifetime.createNested()
      val contentLifetime = createContentLifetime(debugProcess) ?: processLifetime.lifetime
      val model = createDebuggerSessionModel(processLifetime.lifetime, contentLifetime, debugProcess)
      processMap[debugProcess] = DebugProcessInfo(model, processLifetime)
      debuggerModel.sessions.add(model)
      return model
    }
    var sessionModel: DebuggerSessionModel? = null
    // A model is created only if the session tab already exists. Otherwise sessionModel stays
    // null, the listeners below do nothing, and this process is never mirrored later.
    if (debugProcess.session.isInitialized) sessionModel = createSessionModel().also {
      it.isPauseSupported.set((debugProcess.session as XDebugSessionImpl).isPauseActionSupported)
    }

    // Debugger events
    debugProcess.session.addSessionListener(object : XDebugSessionListener {
      override fun sessionPaused() {
        serviceLifetime.launchOnUi {
          val model = sessionModel ?: return@launchOnUi
          val suspendContext = debugProcess.session.suspendContext ?: return@launchOnUi
          // The suspend context is turned into a model on the UI thread, under serviceLifetime.
          model.suspendContext.set(suspendContext.createSuspendContextModel(session, debugProcess))
        }
      }

      override fun sessionResumed() {
        serviceLifetime.launchOnUi {
          val model = sessionModel ?: return@launchOnUi
          model.suspendContext.set(null)
        }
      }

      override fun settingsChanged() {
        serviceLifetime.launchOnUi {
          val model = sessionModel ?: return@launchOnUi
          model.isPauseSupported.set((debugProcess.session as XDebugSessionImpl).isPauseActionSupported)
        }
      }
    }, this)
    // Tab contents are synchronized only when a model was created.
    sessionModel?.onSessionModelInitialized(debugProcess)
    return sessionModel
  }

  /**
   * Creates a lifetime that is terminated when the session tab component stops being displayable.
   */
  private fun createContentLifetime(debugProcess: XDebugProcess): Lifetime? {
    val session = debugProcess.session as? XDebugSessionImpl ?: return null
    val tab = session.sessionTab ?: return null
    // Nested in serviceLifetime, so it also ends when the service ends, even if the component is
    // still shown.
    val tabComponentLifetime = serviceLifetime.createNested()
    val component = tab.ui.component
    component.addHierarchyListener {
      // Terminates on the first hierarchy event after the component stops being displayable. Later
      // events see a dead lifetime and return.
      if (component.isDisplayable || tabComponentLifetime.isNotAlive) return@addHierarchyListener
      tabComponentLifetime.terminate()
    }

    return tabComponentLifetime.lifetime
  }


  private fun DebuggerSessionModel.onSessionModelInitialized(debugProcess: XDebugProcess) {
    // Without a session UI there is no content manager, so no additional tabs are sent.
    val contentManager = debugProcess.session.ui?.contentManager ?: return
    val debugSessionTabLifetime = contentManager.createLifetime()
    syncSessionTabContent(this, debugProcess, debugSessionTabLifetime)
  }

  private val XDebugSession.isInitialized: Boolean
    get() = (this as XDebugSessionImpl).hasSessionTab


  private fun createDebuggerSessionModel(sessionLifetime: Lifetime, contentLifetime: Lifetime, debugProcess: XDebugProcess): DebuggerSessionModel {
    val session: XDebugSession = debugProcess.session
    val environment = (session as? XDebugSessionImpl)?.executionEnvironment
    val dataContext = environment?.dataContext

    val originalClientId = dataContext?.getData(STARTER_CLIENT_ID)
    // The start command id goes only to the client that issued it; other clients get null. This
    // null also makes their model take its settings from the session.
    val startCommandId = if (originalClientId == this.session.clientId) dataContext?.getData(START_COMMAND_ID) else null

    // The descriptor exists only once the session is initialized. Without it there is no runner
    // layout, icon or tool window id.
    val descriptor = (session as? XDebugSessionImpl)?.mockRunContentDescriptorIfInitialized
    val runnerLayoutUiModel = descriptor?.let {
      BackendRunContentHost.getRunnerLayoutUiModel(descriptor, this.session.appSession, sessionLifetime, isDebug = true)
    }

    val externalSystemInfoModel = BackendRunContentHost.getExternalSystemInfo(project, session.runProfile, debugProcess.processHandler)

    val consoleInfo = BackendRunContentHost.createConsoleInfo(contentLifetime, this.session, session.consoleView)

    val handler = debugProcess.processHandler
    // The full path makes a port-forwarding session for each process, bound to the session
    // lifetime.
    val debugSessionPortForwarding = PortForwardingSessionUtils.setupPortForwardingSession(sessionLifetime, this.session.appSession, handler, debugToolWindowPortLabel)

    val additionalActions = getAdditionalActions(sessionLifetime, debugProcess)
    // Extra actions that cannot be turned into models are dropped.
    val extraActions = (session as XDebugSessionImpl).extraActions.mapNotNull { action -> toActionModel(action, sessionLifetime) }
    val sessionName = session.sessionName
    val iconModel = descriptor?.icon?.toModel()
    // The execution id comes from the descriptor, then from the environment, and falls back to 0.
    val executionId = descriptor?.executionId ?: environment?.executionId ?: 0L
    val framework = guessTestFramework(session)
    val isIdBased = isIdBased(session)
    val uniqueID = getUniqueID(session)

    val model = DebuggerSessionModel(
      sessionName,
      iconModel,
      executionId,
      framework,
      isIdBased,
      uniqueID,
      project.service<BackendDebuggerSessionHolder>().getOrCreateGlobalSessionId(session),
      startCommandId,
      runnerLayoutUiModel,
      debugProcess.processHandler.hashCode(),
      descriptor?.contentToolWindowId,
      externalSystemInfoModel,
      consoleInfo,
      extraActions,
      additionalActions,
      debugSessionPortForwarding,
      debugProcess.allowFramesViewCustomization(),
      debugProcess.getDefaultFramesViewKey(),
      UIExperiment.isNewDebuggerUIEnabled()
    )

    // Debugger commands and console input from the client are wired here and stop when the session
    // lifetime ends.
    adviseOnDebuggerActions(sessionLifetime, session, model)
    adviseOnUserInput(sessionLifetime, session.consoleView!!, model.guestInput)

    // The model takes the session's muted state only for sessions not launched through this
    // client's start command; those already took the client's setting in initSessionFromRemote.
    syncSessionSettingsWithModel(sessionLifetime, session, model, initModelFromSession = startCommandId == null)

    return model
  }

  private fun toActionModel(action: AnAction, lifetime: Lifetime): ActionRegistrationModel? {
    // May return null; every caller drops those actions.
    return action.toBeModel(lifetime, session.appSession)
  }

  /**
   * The process fills three empty groups, and each group is converted in order. Any action that
   * cannot be converted is dropped from its list.
   */
  private fun getAdditionalActions(lifetime: Lifetime, process: XDebugProcess): AdditionalActions {
    val leftToolbar = DefaultActionGroup()
    val topToolbar = DefaultActionGroup()
    val settings = DefaultActionGroup()
    val actionManager = ActionManager.getInstance()
    process.registerAdditionalActions(leftToolbar, topToolbar, settings)

    return AdditionalActions(
      leftToolbar.getChildren(actionManager).mapNotNull { toActionModel(it, lifetime) },
      topToolbar.getChildren(actionManager).mapNotNull { toActionModel(it, lifetime) },
      settings.getChildren(actionManager).mapNotNull { toActionModel(it, lifetime) })
  }

  private fun adviseOnDebuggerActions(lifetime: Lifetime, debugSession: XDebugSession, model: DebuggerSessionModel) {
    val permissionManager = ClientPermissionManager.getInstance(session)
    // Run access is checked for each action, so a permission change takes effect at the client's
    // next command. Actions sent without full access are dropped with no reply.
    model.debuggerAction.advise(lifetime) { action ->
      if (logger.isTraceEnabled) {
        logger.trace("Got debugger action from remote client: ${action::class.java}")
      }
      if (permissionManager.getRunAccess() != RunAccessLevel.FullAccess) return@advise
      when (action) {
        is StopActionModel -> debugSession.stop()
        is PauseActionModel -> debugSession.pause()
        is ResumeActionModel -> debugSession.resume()
        is StepIntoActionModel -> debugSession.stepInto()
        is StepOverActionModel -> debugSession.stepOver(false)
        is StepOutActionModel -> debugSession.stepOut()
        is RunToPositionActionModel -> {
          val position = action.sourcePosition.fromModel(session.appSession)
          // A position that cannot be resolved on the host is only logged; no run-to-position
          // happens.
          if (position == null) return@advise logger.warn("RunToPositionActionModel: source position == null")
          debugSession.runToPosition(position, false)
        }
        else -> logger.warn("Unknown debugger action: $action")
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(BackendDebuggerHost::class.java)

    /**
     * The same label is used for port forwarding on both the light path and the full path.
     */
    private const val debugToolWindowPortLabel = "debugToolWindowPort"

    /**
     * These keys carry start-command data from startCommand to the later debug-process callbacks,
     * through the execution environment's data context.
     */
    private val START_COMMAND_ID = DataKey.create<Int>("BackendDebuggerHost.StartCommandId")
    private val STARTER_CLIENT_ID = DataKey.create<ClientId>("BackendDebuggerHost.StarterClientId")
    private val SESSION_DATA = DataKey.create<InitialSessionData?>("BackendDebuggerHost.SessionData")
    private val SESSION_START_RESULT = DataKey.create<RdTask<StartCommandResult>>("BackendDebuggerHost.SessionStartResult")

    /**
     * True only when the session is a controller and the registry flag is set. A null session
     * gives false.
     */
    fun useLuxDebugger(session: ClientAppSession?) = session?.isController == true && Registry.`is`("rdct.lux.debugger.toolwindow")

    /**
     * Throws if the session has no registered host service.
     */
    fun getInstance(session: ClientProjectSession): BackendDebuggerHost =
      session.getService(BackendDebuggerHost::class.java) ?: error("Can't find service for $session")

    /**
     * Throws when the client id has no project session in this project.
     */
    fun getInstance(project: Project, clientId: ClientId): BackendDebuggerHost {
      val clientSession = ClientSessionsManager.getProjectSession(project, clientId)
                          ?: error("No project session found for clientId=$clientId")
      return getInstance(clientSession)
    }

    internal fun isIdBased(session: XDebugSession): Boolean {
      // Gives false when the session has no environment or no console properties.
      val env = (session as? XDebugSessionImpl)?.executionEnvironment ?: return false
      val consoleProperties = BackendRunContentHost.getConsoleProperties(
        session.runProfile,
        env.executor,
        session.consoleView
      )
      return consoleProperties?.isIdBased() ?: false
    }

    /**
     * Builds temporary settings only to compare their type with the existing settings. It returns
     * the uniqueID of the first match, or an empty string for other profiles or when nothing
     * matches.
     */
    internal fun getUniqueID(session: XDebugSession): String {
      val runProfile = session.runProfile
      if (runProfile is RunConfiguration) {
        val runManager = RunManagerImpl.getInstanceImpl(session.project)
        val settings = RunnerAndConfigurationSettingsImpl(runManager, runProfile)
        val existingSettings = runManager.allSettings.firstOrNull { settings.isOfSameType(it) }
        if (existingSettings != null) return existingSettings.uniqueID
      }
      return ""
    }

    internal fun guessTestFramework(session: XDebugSession): String {
      // Returns an empty string when the session has no execution environment.
      val env = (session as? XDebugSessionImpl)?.executionEnvironment ?: return ""
      return BackendRunContentHost.tryGetTestFramework(session.project, session.runProfile, env.executor, session.consoleView)
    }

    /**
     * Each path is a list of node names below the root; children are matched by XNamedTreeNode
     * name. An empty path, or a path with a name that is not found, is skipped and block is not
     * called. For example, ["a","b"] calls block([root, a, b]). With expand set, each prefix is
     * expanded before its children are searched.
     */
    fun forEachPathInTree(tree: XDebuggerTree, nodes: List<List<String>>, expand: Boolean, block: (List<XDebuggerTreeNode>) -> Unit) {
      nodes.forEach path@{
        if (it.isEmpty()) return@path
        val route = mutableListOf(tree.root)
        it.forEach { name ->
          if (expand) {
            tree.expandPath(TreePath(route.toTypedArray()))
          }
          route += (route.lastOrNull()?.children?.firstOrNull { node -> (node as? XNamedTreeNode)?.name == name } as? XDebuggerTreeNode)
                   ?: return@path
        }
        block(route)
      }
    }

    /**
     * tabMap is cleared when processLifetime terminates, which happens in processStopped or when
     * the service ends.
     */
    data class DebugProcessInfo(val model: DebuggerSessionModel, val processLifetime: LifetimeDefinition) {

      // Session tab contents mapped to the tab infos sent to the client
      val tabMap = mutableMapOf<Content, SessionTabInfo>().also {
        processLifetime.onTermination {
          it.clear()
        }
      }
    }
  }
}
