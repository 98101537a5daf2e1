/*
 * Builds the client-side model of a debugger stack frame: its id, its coloured presentation, its
 * source position, and handlers the client calls to list locals, evaluate expressions and find the
 * expression range at an offset. Both evaluation handlers first check permissions, and clients
 * without file write access get no evaluator. Evaluation callbacks are moved back onto the EDT
 * before they complete the returned RdTask.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.FileColorManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.frame.XStackFrameWithCustomBackgroundColor
import com.jetbrains.codeWithMe.model.StackFrameModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValueModelBase
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.util.toRdTask
import com.jetbrains.rdserver.toRdTextRange
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import java.awt.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RequiresEdt
internal fun XStackFrame.createStackFrameModel(session: ClientProjectSession, process: XDebugProcess, stack: XExecutionStack): StackFrameModel {
  ThreadingAssertions.assertEventDispatchThread()
  // The id comes from the session's debugger host and links later client requests back to this
  // stack and frame.
  val stackFrameId = BackendDebuggerHost.getInstance(session).getOrCreateFrameId(stack, this)

  // Null when the frame has no position or its file cannot be bound for the session.
  val sourcePositionModel = (this.sourcePosition?.toModel(session.appSession))
  val presentationContainer = ClientColoredTextContainer()
  // The frame writes its text fragments into the container, which becomes the model together with
  // the frame's background colour.
  customizePresentation(presentationContainer)
  val presentation = presentationContainer.createModel(getFrameBgColor(session.project, this))
  return StackFrameModel(stackFrameId, presentation, sourcePositionModel).apply {
    val xStackFrame = this@createStackFrameModel
    computeLocals.set { _, _ -> xStackFrame.computeChildrenAsync(session, process) }
    evaluateExpression.set { _, arguments ->
      val nonNullEvaluator = xStackFrame.getEvaluatorIfAvailable(session) {
        // No write access faults the task with a localized message, while having access but a null
        // evaluator faults it with a plain one.
        return@set (RdTask.faulted(Exception(PlatformSplitBundle.message("debugger.evaluation.no.access"))))
      } ?: return@set RdTask.faulted(Exception("Evaluator is null"))
      // Returned at once and completed later by exactly one of the callbacks below.
      val rdTask = RdTask<ValueModelBase>()
      val callback = object : XDebuggerEvaluator.XEvaluationCallback {
        override fun errorOccurred(errorMessage: String) {
          // The error is posted to the EDT before it faults the task.
          application.invokeLater {
            rdTask.result.set(RdTaskResult.Fault(Exception(errorMessage)))
          }
        }

        override fun evaluated(result: XValue) {
          // The value model is built on the EDT inside the debugger's coroutine scope.
          BackendDebuggerScopeHolder.coroutineScope.launch(Dispatchers.EDT) {
            rdTask.set(result.createValueModel(session, process, arguments.expression))
          }
        }
      }

      // The first registered interceptor that accepts these arguments takes over; with none, the
      // evaluator runs the expression text with no source position.
      val evalInterceptor = EvaluateInterceptor.EP.extensions.firstOrNull {
        it.isApplicable(arguments, nonNullEvaluator)
      }
      if (evalInterceptor != null)
        evalInterceptor.evaluate(arguments, callback, nonNullEvaluator, session)
      else
        nonNullEvaluator.evaluate(arguments.expression, callback, null)

      return@set rdTask
    }

    // Unlike evaluation, a missing evaluator gives a null range rather than a fault, and so does
    // an offset where no expression is found.
    getExpressionInfoAtOffset.set { _, (documentId, offset, sideEffectsAllowed) ->
      val evaluator = xStackFrame.getEvaluatorIfAvailable(session) {
        return@set RdTask.faulted(Exception(PlatformSplitBundle.message("debugger.evaluation.no.access")))
      } ?: return@set RdTask.fromResult(null)
      val document = BackendDocumentHost.getInstance(session.appSession).getDocument(documentId)
      evaluator.getExpressionInfoAtOffsetAsync(session.project, document, offset, sideEffectsAllowed).then {
        it?.textRange?.toRdTextRange()
      }.toRdTask()
    }
  }
}

internal fun getFrameBgColor(project: Project, stackFrame: XStackFrame): Color? {
  // A colour supplied by the frame wins, even when it is null.
  if (stackFrame is XStackFrameWithCustomBackgroundColor) {
    return stackFrame.backgroundColor
  }
  // Frames without a source file take the Non-Project Files scope colour, and files that are no
  // longer valid get no colour.
  val file = stackFrame.sourcePosition?.file
             ?: return FileColorManager.getInstance(project).getScopeColor("Non-Project Files")
  return if (file.isValid) FileColorManager.getInstance(project).getFileColor(file) else null
}

// Returns the frame's evaluator only if the client may write files; otherwise runs blockIfNot and returns null.
private inline fun XStackFrame.getEvaluatorIfAvailable(
  session: ClientProjectSession,
  blockIfNot: () -> Unit = {}
): XDebuggerEvaluator? {
  if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
    // Because the function is inline, blockIfNot can return from the caller's lambda, as both
    // handlers do, so this null return is then never reached.
    blockIfNot()
    return null
  }
  return evaluator
}
