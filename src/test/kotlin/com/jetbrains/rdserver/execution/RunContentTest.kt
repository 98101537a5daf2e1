/*
 * Tests the backend run content host: how started runs are published to each client as console ids
 * and port forwarding sessions, how the controller's request shows the debug tool window, how
 * external system task info is derived and how a runner layout becomes a model. Runs are simulated
 * by publishing processStarted and processTerminated on the project's execution topic. host()
 * looks up BackendRunContentHost under a given client's id, so ids and sessions are read per
 * client.
 */
package com.jetbrains.rdserver.execution

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemExecuteTaskTask
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentImpl
import com.jetbrains.codeWithMe.model.ExecutionConsoleKind
import com.jetbrains.codeWithMe.model.RunDebugToolwindowId
import com.jetbrains.codeWithMe.model.backendRunContentModel
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import example.connectClient
import java.awt.EventQueue
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunContentTest {
  private val booted = bootHost()
  private val project = booted.project
  private val controller = ClientSessionsManager.getProjectSession(project, booted.session.clientId)!!
  /**
   * An executor under the Run tool window id, whose sessions are labeled runToolWindowPort below.
   */
  private val runExecutor = object : Executor(ToolWindowId.RUN) {}
  private val configuration = object : RunConfiguration { override val name = "app" }

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  private fun <T> onEdt(action: () -> T): T {
    var result: T? = null
    EventQueue.invokeAndWait { result = action() }
    @Suppress("UNCHECKED_CAST") return result as T
  }

  /**
   * Resolves the host under the session's client id, so each client's lookups are made as that
   * client.
   */
  private fun host(session: ClientProjectSession) = ClientId.withClientId(session.clientId) { BackendRunContentHost.getInstance(project) }

  private fun console() = ConsoleViewImpl(project, EditorFactory.getInstance().createEditor(DocumentImpl("out"), project))

  /** Starts a run named [runName] with a console, as the host does; gives the console and what ends the run. */
  private fun run(runName: String): Pair<ConsoleViewImpl, () -> Unit> {
    val console = console()
    val handler = ProcessHandler()
    val env = ExecutionEnvironment(runExecutor, project, object : RunConfiguration { override val name = runName }, null)
    // The descriptor set as content to reuse ties this console and handler to the environment.
    env.contentToReuse = RunContentDescriptor(console, handler, null, runName)
    val bus = project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
    onEdt { bus.processStarted(runExecutor.id, env, handler) }
    // Returns the console and a closure that publishes termination with exit code 0 for the same
    // executor, environment and handler.
    return console to { onEdt { bus.processTerminated(runExecutor.id, env, handler, 0) } }
  }

  @Test
  fun `started processes are synced for each client with run access until each terminates`() {
    val lifetime = LifetimeDefinition()
    val guest = connectClient(project, "guest-${System.nanoTime()}", ClientType.GUEST, lifetime).getProjectSession(project)!!
    val blind = connectClient(project, "blind-${System.nanoTime()}", ClientType.GUEST, lifetime)
    // Run access is disabled before any run starts, so this client never gets a port forwarding
    // session.
    blind.protocol.clientPermissionsModel.runAccess.set(RunAccessLevel.Disabled)
    val (app, endApp) = run("app")
    val (worker, _) = run("worker")

    val clients = listOf(controller, guest)
    fun sessions(client: ClientProjectSession) = client.getProtocolModel().backendRunContentModel.portForwardingSessions
    for (client in clients) {
      assertTrue(sessions(client).isEmpty())
      // Console ids are handed out per client in first-request order from 0: app gets 0, worker 1,
      // and asking for app again returns 0.
      assertEquals(listOf(0, 1, 0), onEdt { listOf(host(client).getConsoleId(app), host(client).getConsoleId(worker), host(client).getConsoleId(app)) })
      // Each of the two runs yields one port forwarding session labeled after the Run tool window.
      assertEquals(listOf("runToolWindowPort", "runToolWindowPort"), sessions(client).values.map { it.label })
    }
    val blindSession = blind.getProjectSession(project)!!
    // Without run access the console still gets an id, but no port forwarding session is made.
    assertEquals(0, onEdt { host(blindSession).getConsoleId(app) })
    assertTrue(sessions(blindSession).isEmpty())

    endApp()
    // Ending app removes its session; the one entry left is keyed 1, the id worker's console got.
    for (client in clients) assertEquals(setOf(1), sessions(client).keys)
    // For a ConsoleViewImpl the console info has that kind and both a text control id and a
    // control.
    val info = onEdt { BackendRunContentHost.createConsoleInfo(LifetimeDefinition(), controller, app) }
    assertEquals(ExecutionConsoleKind.ConsoleViewImpl, info.kind)
    assertTrue(info.textControlId != null && info.control != null)
    // Terminates the guest and blind clients together.
    lifetime.terminate()
  }

  @Test
  fun `the controller's debug tool window request shows it`() {
    val debug = ToolWindowManager.getInstance(project).registerToolWindow(ToolWindowId.DEBUG)
    // Creates the controller's host before the request is fired.
    onEdt { host(controller) }
    onEdt { controller.getProtocolModel().backendRunContentModel.showRunDebugToolwindow.fire(RunDebugToolwindowId.Debug) }
    assertTrue(debug.isVisible)
  }

  @Test
  fun `external system info names the project and its tasks`() {
    // Execution settings for an external system named GRADLE with two task names.
    val task = ExternalSystemExecuteTaskTask(project, ExternalSystemTaskExecutionSettings("GRADLE", listOf("build", "test")), null, null)
    val info = BackendRunContentHost.getExternalSystemInfo(project, configuration, ExternalSystemProcessHandler(task))!!
    // The execution name is the project name followed by the task list in brackets.
    assertEquals("${project.name} [build, test]", info.executionName)
    assertEquals(listOf("build", "test"), info.tasksToExecute)
    assertEquals(task.id.id, info.taskId.id)
    // A plain handler, or an external handler with no task, gives no info.
    assertNull(BackendRunContentHost.getExternalSystemInfo(project, configuration, ProcessHandler()))
    assertNull(BackendRunContentHost.getExternalSystemInfo(project, configuration, ExternalSystemProcessHandler(null)))
  }

  @Test
  fun `the runner layout model lists the contents and default tabs`() {
    val ui = RunnerLayoutUiImpl()
    // Adds content whose type is its id and sets that id's default tab and grid place.
    fun add(id: String, tab: Int) = ContentImpl(JPanel(), id).also {
      it.putUserData(RunnerLayoutUiImpl.CONTENT_TYPE, id)
      ui.layout.setDefault(id, tab, PlaceInGrid.left, false)
      ui.contentManager.addContent(it)
    }
    val descriptor = RunContentDescriptor(null, null, null, "app").also { it.runnerLayoutUi = ui }
    val lifetime = LifetimeDefinition()
    add("ConsoleContent", 0)
    // With only the console content there is no layout model.
    assertNull(BackendRunContentHost.getRunnerLayoutUiModel(descriptor, booted.session, lifetime, false))
    add("Frames", 0)
    add("Variables", 1)
    // Watches defaults to tab -1, so it does not show up among the default tabs.
    add("Watches", -1)
    // Names default tab 0 as Debugger; it is the only tab the model lists.
    ui.layout.setDefaultTab(0, "Debugger", null)
    val model = BackendRunContentHost.getRunnerLayoutUiModel(descriptor, booted.session, lifetime, false)!!
    assertEquals(listOf("ConsoleContent", "Frames", "Variables", "Watches"), model.contents.map { it.typeContent })
    // The console content is listed with no content payload, while Frames carries one.
    assertNull(model.contents[0].content)
    assertTrue(model.contents[1].content != null)
    assertEquals(listOf(0), model.tabs.map { it.defaultTabIndex })
    assertEquals("left", model.contents[1].defaultPlaceInGrid)
    assertFalse(model.isMoveToGridActionEnabled)
    add("ConsoleViewWrapper1", 1)
    // With the last flag true, only ConsoleContent and ConsoleViewWrapper1 are listed.
    val debugModel = BackendRunContentHost.getRunnerLayoutUiModel(descriptor, booted.session, lifetime, true)!!
    assertEquals(listOf("ConsoleContent", "ConsoleViewWrapper1"), debugModel.contents.map { it.typeContent })
  }
}
