/*
 * Mirrors run content from the host IDE into each remote client's protocol model, with one
 * instance per client project session. Companion helpers turn a run descriptor into model data:
 * external-system task info, test-framework names, console kind with a copied editor or UI
 * control, and a runner layout of tabs and contents. When a process starts, the nested listener
 * passes the event to every remote host. Each host creates a per-process lifetime, stores it on
 * the handler and console, and sets up port forwarding under it. Termination ends that lifetime.
 * Consoles get sequential ids on the EDT, and a port-forwarding session is published to the model
 * only once the same console has both an id and a session, whichever comes first.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.build.BuildView
import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutionListener
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.console.DuplexConsoleView
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.actions.ConsolePropertiesProvider
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.service.execution.DefaultExternalSystemExecutionConsoleManager
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemExecuteTaskTask
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.terminal.TerminalExecutionConsole
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ConsoleInfo
import com.jetbrains.codeWithMe.model.ExecutionConsoleKind
import com.jetbrains.codeWithMe.model.ExternalSystemInfo
import com.jetbrains.codeWithMe.model.RunDebugToolwindowId
import com.jetbrains.codeWithMe.model.RunnerContentModel
import com.jetbrains.codeWithMe.model.RunnerDefaultTab
import com.jetbrains.codeWithMe.model.RunnerLayoutUiModel
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.backendRunContentModel
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.bindable.BeActionManager
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.put
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.execution.toModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.copyEditor
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component

import javax.swing.JComponent

class BackendRunContentHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    private val logger = logger<BackendRunContentHost>()
    /**
     * Label passed to the port-forwarding setup for processes shown in the run tool window.
     */
    private const val runToolWindowPortLabel = "runToolWindowPort"

    fun getInstance(project: Project): BackendRunContentHost {
      return project.service<BackendRunContentHost>()
    }

    fun tryGetInstance(project: Project): BackendRunContentHost? = project.serviceOrNull<BackendRunContentHost>()

    /**
     * Only hosts of REMOTE client kind are returned, so MyExecutionListener notifies just those
     * hosts.
     */
    fun getAllInstances(project: Project): List<BackendRunContentHost> {
      return project.getServices(BackendRunContentHost::class.java, ClientKind.REMOTE)
    }

    /**
     * Returns null unless the handler is an ExternalSystemProcessHandler with a task. For an
     * ExternalSystemExecuteTaskTask the name is the project name plus the comma-joined tasks:
     * project "app" with tasks build and test gives "app [build, test]". Any other task type gets
     * an empty task list and a localized unknown-name text.
     */
    fun getExternalSystemInfo(project: Project, configuration: RunProfile?, handler: ProcessHandler): ExternalSystemInfo? {
      if (handler !is ExternalSystemProcessHandler) {
        return null
      }

      val externalTask = handler.task ?: return null
      val externalTaskId = externalTask.id.toModel(project)
      val iconModel = (configuration?.icon)?.toModel()
      val executionName: String
      val tasksToExecute: List<String>

      if (externalTask is ExternalSystemExecuteTaskTask) {
        tasksToExecute = externalTask.tasksToExecute
        executionName = "${externalTask.ideProject.name} [${externalTask.tasksToExecute.joinToString()}]"
      }
      else {
        tasksToExecute = listOf()
        executionName = SplitBackendBundle.message("run.content.tabName.unknown")
      }

      return ExternalSystemInfo(externalTaskId, executionName, tasksToExecute, iconModel)
    }

    /**
     * The framework name comes from the console properties. For external-system configurations, a
     * throwaway execute task is built only to ask whether its console manager counts as a test
     * run. If it does not, "" is returned even when the properties named a framework. "" also
     * stands for no framework found.
     */
    fun tryGetTestFramework(project: Project, configuration: RunProfile?, executor: Executor, console: ExecutionConsole?): String {
      val testFramework = getConsoleProperties(configuration, executor, console)?.getTestFrameworkName()
      if (configuration is ExternalSystemRunConfiguration) {
        val externalTask = ExternalSystemExecuteTaskTask(project, configuration.settings, null, configuration)
        if (!tryGuessIsTest(externalTask)) return ""
      }
      return testFramework ?: ""
    }

    /**
     * Properties from the configuration win when they are SMTRunnerConsoleProperties. Otherwise
     * the properties of a BaseTestsOutputConsoleView console are used, and null is returned if
     * neither applies.
     */
    fun getConsoleProperties(configuration: RunProfile?, executor: Executor, console: ExecutionConsole?): TestConsoleProperties? {
      return (configuration as? ConsolePropertiesProvider)?.createTestConsoleProperties(executor) as? SMTRunnerConsoleProperties
             ?: (console as? BaseTestsOutputConsoleView)?.properties
    }

    /**
     * A task counts as a test run when the console manager chosen for it is anything other than
     * the default external-system one.
     */
    fun tryGuessIsTest(task: ExternalSystemTask) = ExternalSystemUtil.getConsoleManagerFor(task) !is DefaultExternalSystemExecutionConsoleManager

    /**
     * Terminal consoles are checked first. Language and duplex consoles are driven as controls,
     * and every other console, including ones that are not ConsoleViewImpl, maps to the
     * ConsoleViewImpl kind.
     */
    private fun getExecutionConsoleKind(console: ExecutionConsole): ExecutionConsoleKind {
      return when {
        console is TerminalExecutionConsole -> ExecutionConsoleKind.TerminalExecutionConsole
        console is LanguageConsoleImpl || console is DuplexConsoleView -> ExecutionConsoleKind.BeControlledConsole
        else -> ExecutionConsoleKind.ConsoleViewImpl
      }
    }

    /**
     * BeControlledConsole kinds get no text control id, only a control model. Other kinds get an
     * editor copy through bindConsoleEditor, which may be null, and a ConsoleViewImpl also gets a
     * control model. Consoles matching neither branch get a null control.
     */
    internal fun createConsoleInfo(lifetime: Lifetime, session: ClientProjectSession, console: ExecutionConsole): ConsoleInfo {
      val kind = getExecutionConsoleKind(console)
      val textControlId = if (kind != ExecutionConsoleKind.BeControlledConsole) {
        bindConsoleEditor(lifetime, session, console)
      }
      else {
        null
      }
      val control = when (console) {
        is LanguageConsoleImpl, is DuplexConsoleView -> {
          // The grandparent of the console component is what gets converted, and it is marked as
          // showing before conversion.
          val target: Component? = console.component.parent.parent?.also {
            (it as? JComponent)?.let { component -> UIUtil.markAsShowing(component, true) }
          }
          target?.toBeModel(TrackOptions(session.appSession, trackClicks = true), lifetime)
        }
        is ConsoleViewImpl -> {
          UIUtil.markAsShowing(console, true)
          console.toBeModel(TrackOptions(session.appSession, trackClicks = true), lifetime)
        }
        else -> null
      }

      return ConsoleInfo(kind, textControlId, control)
    }

    /**
     * Builds a tab-and-content model only from a RunnerLayoutUiImpl; any other layout UI yields
     * null. Contents without a content-type value are skipped. In debug mode only ConsoleContent
     * and ConsoleViewWrapper-prefixed contents are kept.
     */
    fun getRunnerLayoutUiModel(descriptor: RunContentDescriptor, session: ClientAppSession, lifetime: Lifetime, isDebug: Boolean): RunnerLayoutUiModel? {
      val ui = descriptor.runnerLayoutUi as? RunnerLayoutUiImpl ?: return null
      val runnerContents = ArrayList<RunnerContentModel>()
      for (content in ui.contents) {
        val contentId = content.getUserData(RunnerLayoutUiImpl.CONTENT_TYPE) ?: continue
        if (isDebug && contentId != "ConsoleContent" && !contentId.startsWith("ConsoleViewWrapper")) {
          continue
        }
        var backendComponent: BeControl? = null
        var backendToolbar: BeBackendIdeAction? = null
        // ConsoleContent is sent without a component or toolbar. For other contents, a conversion
        // failure is logged at info level and leaves both null, so the content is still listed.
        if (contentId != "ConsoleContent") {
          try {
            backendComponent = content.component.toBeModel(TrackOptions(session), lifetime)
            val actionGroup = content.actions
            if (actionGroup != null) {
              backendToolbar = BeActionManager.getInstance(session).getBeAction(lifetime, actionGroup)
            }
          }
          catch (e: Exception) {
            logger.info("Failed to create component for content '${content.displayName}'", e)
          }
        }

        // When the layout gives no default grid place, the place falls back to "center".
        runnerContents += RunnerContentModel(
          content = backendComponent,
          actionGroup = backendToolbar,
          displayName = content.displayName,
          icon = content.icon?.toModel(),
          closeable = content.isCloseable,
          typeContent = contentId,
          tabIndex = ui.layout.getDefaultTabIndex(contentId),
          defaultPlaceInGrid = ui.layout.getDefaultPlaceInGrid(contentId)?.name ?: "center",
          defaultIsMinimized = ui.layout.getDefaultIsMinimized(contentId)
        )
      }

      // Layouts with zero or one kept content return null, so only multi-content layouts are
      // described.
      if (runnerContents.size <= 1) {
        return null
      }

      // Collects the distinct tab indexes and drops -1. Contents with indexes 0, 0, 1 and -1 lead
      // to tabs being considered for 0 and 1 only.
      val tabIndexes = runnerContents.map { it.tabIndex }.toMutableSet()
      tabIndexes.remove(-1)
      val tabs = ArrayList<RunnerDefaultTab>()

      for (index in tabIndexes) {
        val name = ui.layout.getDefaultDisplayName(index)
        val icon = ui.layout.getDefaultIcon(index)
        // A default tab is emitted only if the layout supplies a name or an icon for that index.
        if (name != null || icon != null) {
          tabs += RunnerDefaultTab(
            defaultTabIndex = index,
            defaultTabName = name,
            defaultTabIcon = icon?.toModel()
          )
        }
      }

      return RunnerLayoutUiModel(tabs, runnerContents, ui.contentUI.isMoveToGridActionEnabled)
    }

    /**
     * An editor is bound for a ConsoleViewImpl, or for a BuildView whose inner view is an
     * SMTRunnerConsoleView while this session is the controller. That editor is copied for the
     * client app session within lifetime and bound through BackendEditorHost, and the resulting id
     * is returned. Every other case returns null.
     */
    fun bindConsoleEditor(lifetime: Lifetime, session: ClientProjectSession, console: ExecutionConsole): TextControlId? {
      val consoleView = when (console) {
        is ConsoleViewImpl -> console
        is BuildView -> {
          if (!(console.consoleView is SMTRunnerConsoleView && session.isController)) {
            return null
          }
          @Suppress("UsePropertyAccessSyntax")
          val smtView = console.consoleView as SMTRunnerConsoleView
          smtView.console as ConsoleViewImpl
        }
        else -> return null
      }
      val editorCopy = copyEditor(session.appSession, consoleView.editor as EditorEx, lifetime)
      return BackendEditorHost.getInstance(session.appSession).bindEditor(editorCopy)
    }
  }

  /**
   * Keys are weak, so a console that is no longer referenced elsewhere can drop out of the id map.
   */
  private val consoleToIdMap = ContainerUtil.createWeakKeySoftValueMap<ConsoleView, Int>()
  /**
   * Holds port-forwarding sessions whose console has no id yet; an entry is removed once it is
   * published to the model.
   */
  private val consoleToPortForwardingMap = ContainerUtil.createWeakKeySoftValueMap<ConsoleView, SessionPortForwarding>()

  /**
   * Console id counter, changed only in getConsoleId under the EDT assertion; ids start at 0.
   */
  private var nextConsoleId = 0
  /**
   * Per-process lifetime, nested in serviceLifetime, stored on the process handler (and on a
   * ConsoleViewImpl) so processTerminated can end it and everything bound to it. Each client's host
   * has its own key, so the hosts sharing a process handler do not overwrite each other's lifetime.
   */
  private val processHandlerLifetimeKey: Key<LifetimeDefinition> = Key("cwm.processHandler.lifetime")

  init {
    // Model subscriptions are made on the UI thread and last for the service lifetime.
    serviceLifetime.launchOnUi { bindWithModel() }
  }

  /**
   * Gives each console a stable id and assigns the next counter value only on first request. The
   * first console gets 0, a second gets 1, and asking again for the first returns 0 without moving
   * the counter. Assigning an id may publish a pending port-forwarding session.
   */
  fun getConsoleId(console: ConsoleView): Int {
    ThreadingAssertions.assertEventDispatchThread()
    consoleToIdMap[console]?.let { return it }
    val consoleId = nextConsoleId
    nextConsoleId += 1
    consoleToIdMap[console] = consoleId
    tryAssociatePortForwardingWithBeModel(console)
    return consoleId
  }

  /**
   * A null model or a console that is not a ConsoleView is ignored. Otherwise the pending entry is
   * added with addUnique under the process lifetime, and publishing is then attempted.
   */
  private fun storePortForwardingSession(console: ExecutionConsole?, model: SessionPortForwarding?, lifetime: Lifetime) {
    ThreadingAssertions.assertEventDispatchThread()
    if (model == null) return
    if (console !is ConsoleView) return
    consoleToPortForwardingMap.addUnique(lifetime, console, model)
    tryAssociatePortForwardingWithBeModel(console)
  }

  /**
   * Both getConsoleId and storePortForwardingSession call this, and it acts only when both the id
   * and the session exist. Whichever call comes second does the publishing. The model entry is
   * keyed by console id under serviceLifetime, it is removed when the session reports it ended,
   * and the pending entry is then dropped.
   */
  private fun tryAssociatePortForwardingWithBeModel(console: ConsoleView) {
    val consoleId = consoleToIdMap[console] ?: return
    val pfSession = consoleToPortForwardingMap[console] ?: return
    val sessionsMap = session.getProtocolModel().backendRunContentModel.portForwardingSessions
    sessionsMap.put(serviceLifetime, consoleId, pfSession)
    pfSession.sessionEnded.advise(serviceLifetime) {
      sessionsMap.remove(consoleId)
    }
    consoleToPortForwardingMap.remove(console)
  }

  /**
   * Only controller sessions subscribe. A Debug request shows the debug tool window under the
   * local client id, and any other id raises an error inside the handler.
   */
  private fun bindWithModel() {
    val runContentModel = session.getProtocolModel().backendRunContentModel
    if (session.isController) {
      runContentModel.showRunDebugToolwindow.advise(serviceLifetime) { id ->
        when (id) {
          RunDebugToolwindowId.Debug -> {
            val toolWindowId = ToolWindowId.DEBUG
            ClientId.withExplicitClientId(ClientId.localId) {
              ToolWindowManager.getInstance(session.project).getToolWindow(toolWindowId)?.show()
            }
          }
          else -> {
            error("Unknown RunDebugToolwindowId: $id")
          }
        }
      }
    }
  }

  /**
   * The configuration is resolved only for the warning text. Without contentToReuse nothing is
   * synchronized and a warning is logged.
   */
  fun processStarted(env: ExecutionEnvironment) {
    val configuration = (env.runProfile as? RunConfiguration) ?: env.runnerAndConfigurationSettings?.configuration
    val descriptor = env.contentToReuse
    if (descriptor != null) {
      syncStartedProcess(env.executor, descriptor)
    } else {
      logger.warn("env.contentToReuse is null - can't synchronize a process with executionId = ${env.executionId} and configuration name = \"${configuration?.name}\"")
    }
  }

  private fun syncStartedProcess(executor: Executor, descriptor: RunContentDescriptor) {
    // Sessions with run access disabled return here, and processTerminated checks the same level,
    // so such sessions never create or end a per-process lifetime.
    if (ClientPermissionManager.getInstance(session).runAccess == RunAccessLevel.Disabled) return
    val toolWindowId = executor.toolWindowId

    // do not handle the debug toolwindow here
    if (toolWindowId == ToolWindowId.DEBUG) return

    // Created after the handler check, so no lifetime is left behind for a descriptor without a
    // process; it is nested in serviceLifetime and also ends when the service is disposed.
    val processHandler = descriptor.processHandler ?: return
    val startedProcessLifetime = serviceLifetime.createNested()
    // processTerminated reads the lifetime back from the handler through this key.
    processHandler.putUserData(processHandlerLifetimeKey, startedProcessLifetime)

    // the per-process lifetime is also stored with the console component
    val executionConsole = when (val console = descriptor.executionConsole) {
      is BuildView -> console.consoleView ?: console
      else -> console
    }

    (executionConsole as? ConsoleViewImpl)?.let { cv -> UiUtils.putUserData(cv, processHandlerLifetimeKey, startedProcessLifetime) }

    // Port forwarding is set up under the per-process lifetime, so it ends when the process
    // terminates or the service is disposed. The resulting session, possibly null, is then stored
    // for the console.
    val portForwardingSession = PortForwardingSessionUtils.setupPortForwardingSession(startedProcessLifetime, session.appSession, processHandler, runToolWindowPortLabel)
    storePortForwardingSession(executionConsole, portForwardingSession, startedProcessLifetime)
  }

  /**
   * Terminating the stored lifetime tears down port forwarding and everything else bound to it. A
   * handler with no stored lifetime is left alone.
   */
  fun processTerminated(handler: ProcessHandler) {
    if (ClientPermissionManager.getInstance(session).runAccess == RunAccessLevel.Disabled) return
    handler.getUserData(processHandlerLifetimeKey)?.terminate()
  }

  /**
   * Passes execution events to every remote host. Each call is wrapped in runCatching, so one
   * host's failure is logged as an error and does not stop the remaining hosts.
   */
  class MyExecutionListener(private val project: Project) : ExecutionListener {
    override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
      for (host in getAllInstances(project)) {
        runCatching { host.processStarted(env) }.onFailure { logger.error(it) }
      }
    }

    override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
      for (host in getAllInstances(project)) {
        runCatching { host.processTerminated(handler) }.onFailure { logger.error(it) }
      }
    }
  }
}
