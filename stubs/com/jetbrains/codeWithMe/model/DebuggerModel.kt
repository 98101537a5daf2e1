// Stand-in for the protocol models: the debugger on a client's project model. Sessions with their
// suspend contexts, stacks, frames and values; calls the client makes are endpoints whose handlers
// the host sets, and the client's own calls (inline data) are endpoints the client serves.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.framework.impl.RdEndpoint
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ColoredTextContainerModel
import com.jetbrains.rd.ide.model.ComputeFramesArg
import com.jetbrains.rd.ide.model.DebuggerActionModel
import com.jetbrains.rd.ide.model.EvaluateArgBase
import com.jetbrains.rd.ide.model.ExecutionStackModelBase
import com.jetbrains.rd.ide.model.ExpressionInfoAtOffsetArg
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rd.ide.model.StackFrameModelBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.ValueEntityModelBase
import com.jetbrains.rd.ide.model.ValueModelBase
import com.jetbrains.rd.ide.model.ValuePresentationPart
import com.jetbrains.rd.ide.model.ValuePropertiesModelBase
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class SourcePositionModel(val fileId: RdFileId, val line: Int, val offset: Int) : SourcePositionBase()

class InlineDebuggerDataCallback {
  val computed = RdEndpoint<SourcePositionModel, Unit>()
}

data class ValuePropertiesModel(
  val iconRef: BeIcon?,
  val marker: Int?,
  val canBeMarked: Boolean,
  val type: String,
  val value: List<ValuePresentationPart>,
  val hasChildren: Boolean,
) : ValuePropertiesModelBase()

class LiveProperties {
  val value = OptProperty<ValuePropertiesModelBase>()
}

class ImmutableListChildrenWrapper(val children: List<ValueEntityModelBase>)

class ChildrenListLive {
  /**
   * A plain list, so appending a batch of children notifies no listener, unlike an rd collection.
   */
  val children = CopyOnWriteArrayList<ImmutableListChildrenWrapper>()
  val tooManyChildren = OptProperty<Int>()
  val getNextChildren = Signal<Unit>()
}

data class FullValueStartEvalCallResult(val value: String?, val error: String?)

class FullValueEvaluator(val linkText: String, val isShowValuePopup: Boolean) {
  val startEvaluation = RdEndpoint<Unit, FullValueStartEvalCallResult>()
}

class ValueModel(
  val canNavigateToSource: Boolean,
  val canBePinned: Boolean,
  val isPinned: Boolean?,
  val customMemberName: String?,
  val customParentTag: String?,
  val parentTag: String?,
  val valueId: String?,
  val name: String,
) : ValueModelBase() {
  val computeObjectPropertiesLive = RdEndpoint<Unit, LiveProperties?>()
  val computeChildren = RdEndpoint<Unit, List<ValueEntityModelBase?>?>()
  val computeChildrenLive = RdEndpoint<Unit, ChildrenListLive>()
  val computeSourcePosition = RdEndpoint<Unit, SourcePositionModel?>()
  val computeTypeSourcePosition = RdEndpoint<Unit, SourcePositionModel?>()
  val markValue = RdEndpoint<Int, Unit>()
  val unmarkValue = RdEndpoint<Int, Unit>()
  val inlineDebuggerDataCallback = Signal<InlineDebuggerDataCallback>()
  val setValue = RdEndpoint<String, Unit>()
  val getInitialValueEditorText = RdEndpoint<Unit, String>()
  val calculateEvaluationExpression = RdEndpoint<Unit, String?>()
  val canNavigateToTypeSource = Property(false)
  val fullValueEvaluator = Property<FullValueEvaluator?>(null)
}

class ValueGroupModel(
  val icon: BeIcon?,
  val isAutoExpand: Boolean,
  val isRestoreExpansion: Boolean,
  val separator: String,
  val comment: String?,
  val name: String,
) : ValueEntityModelBase() {
  val computeChildren = RdEndpoint<Unit, List<ValueEntityModelBase?>?>()
}

class StackFrameModel(val id: Int, val presentation: ColoredTextContainerModel, val sourcePosition: SourcePositionModel?) : StackFrameModelBase() {
  val computeLocals = RdEndpoint<Unit, List<ValueEntityModelBase?>?>()
  val evaluateExpression = RdEndpoint<EvaluateArgBase, ValueModelBase>()
  val getExpressionInfoAtOffset = RdEndpoint<ExpressionInfoAtOffsetArg, RdTextRange?>()
}

class ExecutionStackModel(val id: Int, val displayName: String, val topFrame: StackFrameModel?) : ExecutionStackModelBase() {
  val computeFrames = RdEndpoint<ComputeFramesArg, List<StackFrameModelBase>>()
}

class SuspendContextModel(val activeExecutionStack: ExecutionStackModel?) {
  val computeExecutionStacks = RdEndpoint<Unit, List<ExecutionStackModelBase>>()
}

data class LightSuspendContextModel(val fileId: RdFileId?, val line: Int?, val isOnBreakpoint: Boolean)

class StopActionModel : DebuggerActionModel()

class SessionTabInfo(val index: Int, val tab: BeTab)

class AdditionalSessionTabs {
  val tabs = CopyOnWriteArrayList<SessionTabInfo>()
}

class AdditionalActions(
  val leftToolbar: List<ActionRegistrationModel>,
  val topToolbar: List<ActionRegistrationModel>,
  val settings: List<ActionRegistrationModel>,
)

class DebuggerSessionModel(
  val sessionName: String,
  val icon: BeIcon?,
  val executionId: Long,
  val testFramework: String,
  val isIdBased: Boolean,
  val uniqueId: String,
  val globalSessionId: Int,
  val startCommandId: Int?,
  val runnerLayoutUi: Any?,
  val processHandlerHash: Int,
  val contentToolWindowId: String?,
  val externalSystemInfo: Any?,
  val consoleInfo: Any?,
  val extraActions: List<ActionRegistrationModel>,
  val additionalActions: AdditionalActions,
  val portForwarding: SessionPortForwarding?,
  val allowFramesViewCustomization: Boolean,
  val defaultFramesViewKey: String?,
  val isNewUi: Boolean,
) {
  val suspendContext = Property<SuspendContextModel?>(null)
  val isPauseSupported = Property(false)
  val areBreakpointsMuted = Property(false)
  val additionalSessionTabs = AdditionalSessionTabs()
  val debuggerAction = Signal<DebuggerActionModel>()
  val guestInput = Signal<String>()
}

data class InitialSessionData(val areBreakpointsMuted: Boolean)

data class StartCommandArg(val settingsId: String, val commandId: Int, val sessionData: InitialSessionData?)

data class StartCommandResult(val success: Boolean)

data class LineBreakpointsRequest(val textControlId: TextControlId, val line: Int)

class DebuggerModel {
  /**
   * Plain Java collections here, unlike the rd collections of a protocol model: adding or removing
   * sessions or port forwardings raises no change event and reaches no client.
   */
  val sessions = CopyOnWriteArrayList<DebuggerSessionModel>()
  val pfSessions = ConcurrentHashMap<Int, SessionPortForwarding>()
  val suspendContext = Property<LightSuspendContextModel?>(null)
  val isMouseHoverPopupsEnabled = Property(true)
  val getAvailableLineBreakpoints = RdEndpoint<LineBreakpointsRequest, List<BeIcon>>()
  val startCommand = RdEndpoint<StartCommandArg, StartCommandResult>()
}

/**
 * Created once per project model and then reused. Unlike the rd framework, the extension is not
 * bound to a protocol, so its properties, signals and endpoints act only locally.
 */
val ProjectModel.debuggerModel: DebuggerModel get() = getOrCreateExtension(DebuggerModel::class) { DebuggerModel() }
