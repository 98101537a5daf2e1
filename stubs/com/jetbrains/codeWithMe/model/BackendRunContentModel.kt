// Stand-in for the protocol models: the run content of a project on a client: consoles, external
// system runs, run tab layouts, port forwarding sessions per console id, and the client's
// requests to show the run or debug tool window.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class ExecutionConsoleKind { ConsoleViewImpl, TerminalExecutionConsole, BeControlledConsole }

class ConsoleInfo(val kind: ExecutionConsoleKind, val textControlId: TextControlId?, val control: BeControl?)

data class ExternalSystemTaskIdModel(val systemId: String, val projectId: String, val id: Long)

data class ExternalSystemInfo(val taskId: ExternalSystemTaskIdModel, val executionName: String, val tasksToExecute: List<String>, val description: BeIcon?)

class RunnerContentModel(
  val content: BeControl?,
  val actionGroup: BeBackendIdeAction?,
  val displayName: String,
  val icon: BeIcon?,
  val closeable: Boolean,
  val typeContent: String,
  val tabIndex: Int,
  val defaultPlaceInGrid: String,
  val defaultIsMinimized: Boolean,
)

data class RunnerDefaultTab(val defaultTabIndex: Int, val defaultTabName: String?, val defaultTabIcon: BeIcon?)

class RunnerLayoutUiModel(val tabs: List<RunnerDefaultTab>, val contents: List<RunnerContentModel>, val isMoveToGridActionEnabled: Boolean)

enum class RunDebugToolwindowId { Run, Debug }

class BackendRunContentModel {
  val portForwardingSessions = ViewableMap<Int, SessionPortForwarding>()
  val showRunDebugToolwindow = Signal<RunDebugToolwindowId>()
}

val ProjectModel.backendRunContentModel: BackendRunContentModel get() = getOrCreateExtension(BackendRunContentModel::class) { BackendRunContentModel() }
