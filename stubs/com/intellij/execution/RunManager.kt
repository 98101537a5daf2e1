// Stand-in for the host platform: the project's run configurations.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project

/**
 * Only the configuration and its unique id are given here; the platform's settings interface has
 * many more members.
 */
interface RunnerAndConfigurationSettings {
  val configuration: RunConfiguration
  val uniqueID: String
}

abstract class RunManager {
  abstract val allSettings: List<RunnerAndConfigurationSettings>

  companion object {
    @JvmStatic fun getInstance(project: Project): RunManager = RunManagerImpl.getInstanceImpl(project)
  }
}
