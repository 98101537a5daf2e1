// Stand-in for the host platform: runners, registered as extensions, that start an environment.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

interface ProgramRunner {
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)

  companion object {
    @JvmField val PROGRAM_RUNNER_EP = ExtensionPointName<ProgramRunner>("com.intellij.programRunner")

    @JvmStatic fun getRunner(executorId: String, profile: RunProfile): ProgramRunner? =
      PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executorId, profile) }
  }
}
