/*
 * Extension point that lets an implementation take over expression evaluation for a client.
 * isApplicable decides from the argument and evaluator, and evaluate reports through the given
 * callback. Implementations register under the name held in EP.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.jetbrains.rd.ide.model.EvaluateArgBase

interface EvaluateInterceptor {
  fun isApplicable(arg: EvaluateArgBase, debuggerEvaluator: XDebuggerEvaluator): Boolean
  fun evaluate(arg: EvaluateArgBase, callback: XDebuggerEvaluator.XEvaluationCallback, debuggerEvaluator: XDebuggerEvaluator, session: ClientProjectSession)

  companion object {
    val EP = ExtensionPointName<EvaluateInterceptor>("com.intellij.rdserver.evaluateInterceptor")
  }
}
