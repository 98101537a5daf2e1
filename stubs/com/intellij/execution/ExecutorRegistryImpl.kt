// Stand-in for the host platform: starts a run configuration with an executor through the first
// program runner that can run it; without one the start is told as failed.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

object ExecutorRegistryImpl {
  object RunnerHelper {
    @JvmStatic fun run(project: Project, configuration: RunConfiguration, settings: RunnerAndConfigurationSettings?, dataContext: DataContext, executor: Executor) {
      val environment = ExecutionEnvironment(executor, project, configuration, dataContext)
      val runner = ProgramRunner.getRunner(executor.id, configuration)
      if (runner == null) project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC).processNotStarted(executor.id, environment)
      else runner.execute(environment)
    }
  }
}
