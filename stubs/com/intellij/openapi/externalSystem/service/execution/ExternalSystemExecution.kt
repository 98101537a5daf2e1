// Stand-in for the host platform: run configurations of external build system tasks, their
// process handler, and console managers (the extensions that show a task's output).
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import javax.swing.Icon

class ExternalSystemTaskExecutionSettings(val externalSystemId: String, val taskNames: List<String>)

open class ExternalSystemRunConfiguration(override val name: String, val settings: ExternalSystemTaskExecutionSettings, override val icon: Icon? = null) : RunConfiguration

open class ExternalSystemProcessHandler(val task: ExternalSystemTask?) : ProcessHandler()

interface ExternalSystemExecutionConsoleManager {
  fun isApplicableFor(task: ExternalSystemTask): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ExternalSystemExecutionConsoleManager>("com.intellij.externalSystemExecutionConsoleManager")
  }
}

class DefaultExternalSystemExecutionConsoleManager : ExternalSystemExecutionConsoleManager {
  override fun isApplicableFor(task: ExternalSystemTask) = true
}
