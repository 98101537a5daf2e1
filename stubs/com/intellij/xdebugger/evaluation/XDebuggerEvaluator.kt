// Stand-in for the host platform: a stack frame's evaluator of expressions.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.Obsolescent
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises.resolvedPromise

class ExpressionInfo(val textRange: TextRange)

abstract class XDebuggerEvaluator {
  interface XEvaluationCallback : Obsolescent {
    fun evaluated(result: XValue)
    fun errorOccurred(errorMessage: String)
  }

  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

  open fun getExpressionInfoAtOffsetAsync(project: Project, document: Document, offset: Int, sideEffectsAllowed: Boolean): Promise<ExpressionInfo?> =
    resolvedPromise(null)
}
