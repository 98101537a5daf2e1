// Stand-in for the host platform: what a run shows (console, process, component, layout).
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.Icon
import javax.swing.JComponent

open class RunContentDescriptor(
  val executionConsole: ExecutionConsole?,
  val processHandler: ProcessHandler?,
  val component: JComponent?,
  val displayName: String?,
  val icon: Icon? = null,
) {
  var executionId: Long = 0
  var contentToolWindowId: String? = null
  var runnerLayoutUi: RunnerLayoutUi? = null
}
