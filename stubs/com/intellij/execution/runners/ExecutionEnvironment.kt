// Stand-in for the host platform: one start of a run profile with an executor; each gets a new
// execution id.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class ExecutionEnvironment(val executor: Executor, val project: Project, val runProfile: RunProfile, val dataContext: DataContext?) {
  val executionId: Long = counter.incrementAndGet()
  /** The run content that the started process shows in. */
  var contentToReuse: com.intellij.execution.ui.RunContentDescriptor? = null
  var runnerAndConfigurationSettings: com.intellij.execution.RunnerAndConfigurationSettings? = null

  private companion object {
    val counter = AtomicLong()
  }
}
