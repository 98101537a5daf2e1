// Stand-in for the host platform: the debugger's suspend contexts, execution stacks, stack frames
// and values, and the nodes and containers they report their data to.
package com.intellij.xdebugger.frame

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.Obsolescent
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import java.awt.Font
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises.resolvedPromise

abstract class XDebuggerTreeNodeHyperlink

interface XCompositeNode : Obsolescent {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun tooManyChildren(remaining: Int)
  fun tooManyChildren(remaining: Int, addNextChildren: Runnable)
  fun setAlreadySorted(alreadySorted: Boolean)
  fun setErrorMessage(errorMessage: String)
  fun setErrorMessage(errorMessage: String, link: XDebuggerTreeNodeHyperlink?)
  fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?)
}

/** Named values, with groups shown above and below them. */
class XValueChildrenList {
  private val names = ArrayList<String>()
  private val values = ArrayList<XValue>()
  val topGroups = ArrayList<XValueGroup>()
  val bottomGroups = ArrayList<XValueGroup>()

  fun add(name: String, value: XValue) { names.add(name); values.add(value) }
  fun addTopGroup(group: XValueGroup) { topGroups.add(group) }
  fun addBottomGroup(group: XValueGroup) { bottomGroups.add(group) }
  fun size(): Int = names.size
  fun getName(i: Int): String = names[i]
  fun getValue(i: Int): XValue = values[i]

  companion object {
    @JvmField val EMPTY = XValueChildrenList()
  }
}

abstract class XValueContainer {
  open fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList.EMPTY, true)
}

enum class XValuePlace { TREE, TOOLTIP }

fun interface XNavigatable {
  fun setSourcePosition(sourcePosition: XSourcePosition?)
}

abstract class XInlineDebuggerDataCallback {
  abstract fun computed(position: XSourcePosition?)
}

interface XValueNode : Obsolescent {
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
  fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator)
}

abstract class XFullValueEvaluator(val linkText: String = "View") {
  var isShowValuePopup: Boolean = true

  interface XFullValueEvaluationCallback : Obsolescent {
    fun evaluated(fullValue: String, font: Font?)
    fun errorOccurred(errorMessage: String)
  }

  abstract fun startEvaluation(callback: XFullValueEvaluationCallback)
}

abstract class XValueModifier {
  interface XModificationCallback {
    fun valueModified()
    fun errorOccurred(errorMessage: String)
  }

  fun interface XInitialValueCallback {
    fun setValue(initialValue: String)
  }

  abstract fun setValue(expression: XExpression, callback: XModificationCallback)
  open fun calculateInitialValueEditorText(callback: XInitialValueCallback) {}
}

abstract class XValue : XValueContainer() {
  abstract fun computePresentation(node: XValueNode, place: XValuePlace)
  open val modifier: XValueModifier? get() = null
  open fun isReady(): CompletableFuture<*> = CompletableFuture.completedFuture(null)
  open fun canNavigateToSource(): Boolean = false
  open fun canNavigateToTypeSourceAsync(): Promise<Boolean> = resolvedPromise(false)
  open fun computeSourcePosition(navigatable: XNavigatable) = navigatable.setSourcePosition(null)
  open fun computeTypeSourcePosition(navigatable: XNavigatable) = navigatable.setSourcePosition(null)
  /**
   * Returns nothing in this stub, unlike the platform's method, which returns a ThreeState that is
   * UNSURE by default.
   */
  open fun computeInlineDebuggerData(callback: XInlineDebuggerDataCallback) {}
  open fun calculateEvaluationExpression(): Promise<XExpression?> = resolvedPromise(null)
}

abstract class XValueGroup(val name: String) : XValueContainer() {
  open val icon: Icon? get() = null
  open val isAutoExpand: Boolean get() = false
  open val isRestoreExpansion: Boolean get() = false
  open val separator: String get() = " = "
  open val comment: String? get() = null
}

abstract class XStackFrame : XValueContainer() {
  open val sourcePosition: XSourcePosition? get() = null
  open val evaluator: XDebuggerEvaluator? get() = null
  /**
   * Appends nothing in this stub, unlike the platform, whose default shows the frame's file name
   * and line, or an invalid-frame message when there is no source position.
   */
  open fun customizePresentation(component: ColoredTextContainer) {}
}

abstract class XExecutionStack(val displayName: String, val icon: Icon? = null) {
  interface XStackFrameContainer : Obsolescent {
    fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
    fun errorOccurred(errorMessage: String)
  }

  abstract val topFrame: XStackFrame?
  abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)
}

abstract class XSuspendContext {
  interface XExecutionStackContainer : Obsolescent {
    fun addExecutionStack(executionStacks: List<XExecutionStack>, last: Boolean)
    fun errorOccurred(errorMessage: String)
  }

  open val activeExecutionStack: XExecutionStack? get() = null
  open val executionStacks: Array<XExecutionStack> get() = listOfNotNull(activeExecutionStack).toTypedArray()
  open fun computeExecutionStacks(container: XExecutionStackContainer) = container.addExecutionStack(executionStacks.toList(), true)
}
