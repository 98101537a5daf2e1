/*
 * Tests how the backend's debugger model mirrors IDE debug sessions to connected clients. Each
 * test boots a host, starts sessions through the test kit helpers, then waits on or reads the
 * debugger model of the booted client's project session or of extra clients made by client().
 * tearDown undoes everything in a fixed order: it stops remaining debug sessions, resets the
 * registry flag, disposes registered extensions and terminates the client and boot lifetimes. The
 * assertions cover which clients get a session model, the start command, forwarded debugger
 * actions, line breakpoint icons, synced tabs and the light-mode suspend context.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.dashboard.RunDashboardManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.content.ContentImpl
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.codeWithMe.model.InitialSessionData
import com.jetbrains.codeWithMe.model.LightSuspendContextModel
import com.jetbrains.codeWithMe.model.LineBreakpointsRequest
import com.jetbrains.codeWithMe.model.SourcePositionModel
import com.jetbrains.codeWithMe.model.StartCommandArg
import com.jetbrains.codeWithMe.model.StopActionModel
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.rd.ide.model.PauseActionModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RunToPositionActionModel
import com.jetbrains.rd.ide.model.StepIntoActionModel
import com.jetbrains.rd.ide.model.StepOutActionModel
import com.jetbrains.rd.ide.model.StepOverActionModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.waitFor
import example.connectClient
import javax.swing.ImageIcon
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DebuggerSessionsTest {
  private val booted = bootHost()
  private val project = booted.project
  /**
   * The project session of the booted client; the !! makes construction fail if none exists for
   * its client id.
   */
  private val controller = ClientSessionsManager.getProjectSession(project, booted.session.clientId)!!
  /**
   * Reading the model before the host binds it would race; awaitDebuggerBound blocks until the
   * line breakpoint handler is set, so every test starts with a live model.
   */
  private val model = controller.debugger().also { controller.awaitDebuggerBound() }
  /**
   * Parent for extensions a test registers (program runner, breakpoint type); disposing it in
   * tearDown unregisters them before the next test.
   */
  private val disposable = Disposer.newDisposable()
  /**
   * Lifetimes of extra clients and port forwarding components, collected so tearDown can terminate
   * them all.
   */
  private val lifetimes = ArrayList<LifetimeDefinition>()

  @AfterEach
  fun tearDown() {
    // Stops every debug session still open, on the event dispatch thread, before disposables and
    // lifetimes are torn down.
    onEdt { XDebuggerManager.getInstance(project).debugSessions.forEach { it.stop() } }
    // Only the light-mode test sets this flag; it is set back to false so it does not carry into
    // the next test.
    Registry.get("rdct.lux.debugger.toolwindow").setValue(false)
    Disposer.dispose(disposable)
    lifetimes.forEach { it.terminate() }
    // Ending the boot session lifetime last tears down the connection that controller and model
    // belong to.
    booted.sessionLifetime.terminate()
  }

  /**
   * Connects a new client of the given type under a name made from its type and nanoTime, so
   * repeated calls get distinct names; its lifetime is kept for tearDown and the call returns only
   * after that client's debugger model is bound.
   */
  private fun client(type: ClientType) = connectClient(project, "$type-${System.nanoTime()}", type, LifetimeDefinition().also { lifetimes += it })
    .getProjectSession(project)!!.also { it.awaitDebuggerBound() }

  /**
   * Registers a run configuration with the run manager so that session models and the start
   * command can find it by its unique id.
   */
  private fun settings(name: String) = RunManagerImpl.getInstanceImpl(project).let { manager ->
    RunnerAndConfigurationSettingsImpl(manager, Config(name)).also { manager.addConfiguration(it) }
  }

  @Test
  fun `a started debug session with its tab is shown to the client until its process stops, and takes the client's input`() {
    val settings = settings("app")
    val action = object : AnAction("Extra") {}
    // A new Config with the same name as the registered one; the uniqueId assertion below expects
    // the session model to carry the registered settings' id anyway.
    val env = ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), project, Config("app"), null)
    // head -n1 exits after copying one line of input, so the process ends once the client's input
    // reaches its stdin.
    val process = GeneralCommandLine("head", "-n1").createProcess()
    val session = startSession(project, env, handler = ProcessHandler(process)) {
      // init runs before start(), so the extra action and the console attachment already exist
      // when the session model is built.
      it.extraActions.add(action)
      (it.consoleView as ConsoleViewImpl).attachToProcess(it.debugProcess.processHandler)
    }
    waitFor { model.sessions.size == 1 }
    val sessionModel = model.sessions[0]
    assertEquals("app", sessionModel.sessionName)
    assertEquals(env.executionId, sessionModel.executionId)
    assertEquals(settings.uniqueID, sessionModel.uniqueId)
    assertNotNull(sessionModel.consoleInfo)
    assertEquals(listOf("Extra"), sessionModel.extraActions.map { it.text })
    assertEquals(true, sessionModel.isPauseSupported.value)
    // Pause support is live: changing it on the event dispatch thread must reach the existing
    // client model.
    onEdt { session.isPauseActionSupported = false }
    waitFor { !sessionModel.isPauseSupported.value }
    // The client's input must be printed to the console as user input and written to the process;
    // the trailing newline lets head finish, and its output is read back below.
    sessionModel.guestInput.fire("42\n")
    assertEquals(listOf("42\n" to ConsoleViewContentType.USER_INPUT), (session.consoleView as ConsoleViewImpl).printed)
    waitFor { !process.isAlive }
    assertEquals("42\n", String(process.inputStream.readAllBytes()))

    onEdt { session.stop() }
    waitFor { model.sessions.isEmpty() }
    // Once the session model is gone, setting its mute flag must no longer reach the stopped
    // session.
    sessionModel.areBreakpointsMuted.set(true)
    assertFalse(session.isBreakpointMuted)
  }

  @Test
  fun `no session model without run access, for the controller of a run in the Services view, or without a tab`() {
    val guest = client(ClientType.GUEST)
    // With run access disabled, this guest must get no session model at all.
    guest.appSession.protocol.clientPermissionsModel.runAccess.set(RunAccessLevel.Disabled)
    // Only this session should reach the controller; the next one has no tab and the third runs a
    // configuration shown in the Services dashboard.
    startSession(project)
    startSession(project, withTab = false)
    val shown = Config("service")
    RunDashboardManager.getInstance(project).setShowInDashboard(shown, true)
    startSession(project, ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), project, shown, null))
    // An empty round trip on the event dispatch thread lets queued work run before the lists are
    // checked.
    onEdt {}
    assertEquals(listOf("app"), model.sessions.map { it.sessionName })
    assertTrue(guest.debugger().sessions.isEmpty())
  }

  @Test
  fun `sessions paused before a client binds are synced with their suspend context`() {
    val session = startSession(project)
    // Pauses at a one-frame context before the guest connects; the guest must still receive the
    // suspend context, whose stack Stack names main.
    onEdt { session.positionReached(Context(Frame(3)), null) }
    val guest = client(ClientType.GUEST)
    waitFor { guest.debugger().sessions.size == 1 }
    assertEquals("main", guest.debugger().sessions[0].suspendContext.value?.activeExecutionStack?.displayName)
  }

  /**
   * A program runner for the debug executor that starts a session directly from the environment,
   * so the start command produces a real session; it is unregistered through disposable.
   */
  private fun registerRunner() = ExtensionPointImpl.of<ProgramRunner>("com.intellij.programRunner").registerExtension(object : ProgramRunner {
    override fun canRun(executorId: String, profile: RunProfile) = executorId == DefaultDebugExecutor.EXECUTOR_ID
    override fun execute(environment: ExecutionEnvironment) { startSession(project, environment) }
  }, disposable)

  @Test
  fun `the start command is answered to its starter once its session model exists, and only the starter sees its command id`() {
    registerRunner()
    val guest = client(ClientType.GUEST)
    val other = client(ClientType.GUEST)
    client(ClientType.GUEST).appSession.protocol.clientPermissionsModel.runAccess.set(RunAccessLevel.Disabled)
    val settings = settings("app")
    // Showing the configuration in the dashboard keeps its session from the controller, as
    // asserted below, while guests still get it.
    RunDashboardManager.getInstance(project).setShowInDashboard(settings.configuration, true)
    // start is answered only once the starter's session model exists, so sessions.single() is read
    // without waiting; InitialSessionData(true) is expected to leave breakpoints muted, as the
    // last assertion checks.
    assertEquals(true, guest.debugger().startCommand.start(StartCommandArg(settings.uniqueID, 7, InitialSessionData(true))).await().success)
    assertEquals(7, guest.debugger().sessions.single().startCommandId)
    waitFor { other.debugger().sessions.size == 1 }
    // Other guests see the session but not the starter's command id.
    assertNull(other.debugger().sessions[0].startCommandId)
    assertTrue(model.sessions.isEmpty())
    assertTrue((XDebuggerManager.getInstance(project).debugSessions[0] as XDebugSessionImpl).isBreakpointMuted)
  }

  @Test
  fun `the start command fails with its message for an unknown configuration or without full run access`() {
    registerRunner()
    val id = settings("app").uniqueID
    // An id no configuration has fails with the find-configuration message; fault returns the
    // message of the exception await throws.
    assertEquals(SplitBackendBundle.message("message.failed.to.find.configuration"), model.startCommand.start(StartCommandArg("unknown", 1, null)).fault())
    // ReadOnly is not enough: the start command needs full run access.
    controller.appSession.protocol.clientPermissionsModel.runAccess.set(RunAccessLevel.ReadOnly)
    assertEquals(SplitBackendBundle.message("message.no.run.permissions"), model.startCommand.start(StartCommandArg(id, 2, null)).fault())
    // Neither failed start may have created a debug session.
    assertTrue(XDebuggerManager.getInstance(project).debugSessions.isEmpty())
  }

  @Test
  fun `debugger actions reach the session with full run access and are ignored without it`() {
    val session = startSession(project)
    waitFor { model.sessions.size == 1 }
    val process = session.debugProcess as RecordingProcess
    val sessionModel = model.sessions[0]
    // Binds the shared light file to the controller's app session to get the file id a
    // run-to-position action refers to.
    val fileId = onEdt { file.bind(controller.appSession)!! }
    onEdt {
      listOf(StepIntoActionModel(), StepOverActionModel(), StepOutActionModel(), PauseActionModel(),
             RunToPositionActionModel(SourcePositionModel(fileId, 4, 0))).forEach { sessionModel.debuggerAction.fire(it) }
    }
    assertEquals(listOf("stepInto", "stepOver", "stepOut", "pause", "runTo 4"), process.calls)
    // After dropping to ReadOnly a stop action must be ignored: the count stays at the five calls
    // logged above.
    controller.appSession.protocol.clientPermissionsModel.runAccess.set(RunAccessLevel.ReadOnly)
    onEdt { sessionModel.debuggerAction.fire(StopActionModel()) }
    assertEquals(5, process.calls.size)
  }

  @Test
  fun `line breakpoint types for a line of the client's own editor come back as icons`() {
    val icon = ImageIcon()
    ExtensionPointImpl.of<XLineBreakpointType<*>>("com.intellij.xdebugger.breakpointType").registerExtension(object : XLineBreakpointType<Any>("line", "Line") {
      override val enabledIcon = icon
      override fun canPutAt(file: com.intellij.openapi.vfs.VirtualFile, line: Int, project: Project) = line < 10
    }, disposable)
    val editor = EditorFactory.getInstance().createEditor(DocumentImpl("text"), project) as EditorImpl
    // The editor must point at the file so line queries for it reach the breakpoint type.
    editor.virtualFile = file
    val id = BackendEditorHost.getInstance(controller.appSession).bindEditor(editor)
    // The icon is expected as a BeIcon built from the icon's toString.
    assertEquals(listOf(BeIcon(icon.toString())), model.getAvailableLineBreakpoints.start(LineBreakpointsRequest(id, 3)).await())
    assertEquals(emptyList<BeIcon>(), model.getAvailableLineBreakpoints.start(LineBreakpointsRequest(id, 30)).await())
    // An id of no bound editor gives an empty list rather than a fault.
    assertEquals(emptyList<BeIcon>(), model.getAvailableLineBreakpoints.start(LineBreakpointsRequest(TextControlId(RdDocumentId(-1), -1), 3)).await())
  }

  @Test
  fun `contents marked to sync are sent as additional session tabs and removed with their content`() {
    // Only contents carrying this flag are synced; the Local content added below lacks it.
    val synced = ContentImpl(JPanel(), "Memory").apply { putUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS, true) }
    val session = startSession(project) { it.sessionTab!!.ui.contentManager.addContent(synced) }
    waitFor { model.sessions.size == 1 }
    val tabs = model.sessions[0].additionalSessionTabs.tabs
    waitFor { tabs.isNotEmpty() }
    assertEquals(listOf("Memory"), tabs.map { it.tab.title.value })
    val local = ContentImpl(JPanel(), "Local")
    onEdt { session.sessionTab!!.ui.contentManager.addContent(local) }
    // Flushes the event queue so the check below sees that Local was not added as a tab.
    onEdt {}
    assertEquals(1, tabs.size)
    onEdt { session.sessionTab!!.ui.contentManager.removeContent(synced, true) }
    // Checked without waiting, so removing the content must drop its tab within the call above.
    assertTrue(tabs.isEmpty())
  }

  @Test
  fun `a controller in light mode gets the current file, line and breakpoint guess, and port forwarding per process`() {
    // Turns on the light-mode debugger tool window path; tearDown resets it.
    Registry.get("rdct.lux.debugger.toolwindow").setValue(true)
    val light = client(ClientType.CONTROLLER)
    val session = startSession(project)
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(object : XLineBreakpointType<Any>("line", "Line") {
      override val enabledIcon get() = error("unused")
    }, file, 3)
    onEdt { session.positionReached(Context(Frame(3)), XSourcePositionImpl.create(file, 3)) }
    val fileId = onEdt { file.bind(light.appSession, false) }
    waitFor { light.debugger().suspendContext.value != null }
    assertEquals(LightSuspendContextModel(fileId, 3, true), light.debugger().suspendContext.value)
    // In light mode the controller gets no session models, only the suspend context.
    assertTrue(light.debugger().sessions.isEmpty())

    val host = BackendDebuggerHost.getInstance(light)
    // Sends a port forwarding component under key 5 for the session's process; its lifetime is
    // kept for tearDown.
    host.sendDebuggerLuxComponent(LifetimeDefinition().also { lifetimes += it }, 5, session.debugProcess)
    waitFor { light.debugger().pfSessions[5] != null }
    onEdt { session.resume() }
    // Resuming must clear the suspend context, and stopping must remove the port forwarding entry.
    waitFor { light.debugger().suspendContext.value == null }
    onEdt { session.stop() }
    waitFor { light.debugger().pfSessions.isEmpty() }
  }
}
