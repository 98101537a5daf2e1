// Stand-in for the protocol models: the debugger's base models (values, frames, stacks, their
// presentation), the debugger actions a client sends and the arguments of its requests.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeColor
import com.jetbrains.ide.model.uiautomation.BeIcon

abstract class ValueEntityModelBase
abstract class ValueModelBase : ValueEntityModelBase()
abstract class ValuePropertiesModelBase
abstract class StackFrameModelBase
abstract class ExecutionStackModelBase
abstract class SourcePositionBase

enum class ValuePresentationPartKind { Default, String, Numerical, Keyword, Comment, SpecialSymbol, Error }

data class ValuePresentationPart(val value: String, val kind: ValuePresentationPartKind)


data class RdTextRange(val startOffset: Int, val endOffset: Int)

class ColoredTextContainerModel(val text: com.jetbrains.ide.model.uiautomation.BeRichText, val tooltipText: String?, val icon: BeIcon?, val backgroundColor: BeColor?)

open class EvaluateArgBase(val expression: String)

data class ComputeFramesArg(val firstFrameIndex: Int)

data class ExpressionInfoAtOffsetArg(val documentId: RdDocumentId, val offset: Int, val sideEffectsAllowed: Boolean)

data class ActionRegistrationModel(val actionId: String, val text: String?)

abstract class DebuggerActionModel
class PauseActionModel : DebuggerActionModel()
class ResumeActionModel : DebuggerActionModel()
class StepIntoActionModel : DebuggerActionModel()
class StepOverActionModel : DebuggerActionModel()
class StepOutActionModel : DebuggerActionModel()
class RunToPositionActionModel(val sourcePosition: SourcePositionBase) : DebuggerActionModel()
