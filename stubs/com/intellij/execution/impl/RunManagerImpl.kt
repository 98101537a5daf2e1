// Stand-in for the host platform: the run manager of a project, holding the settings added to it.
// A settings' unique id is its configuration's class and name.
package com.intellij.execution.impl

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class RunManagerImpl(val project: Project) : RunManager() {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

  override val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()

  fun addConfiguration(settings: RunnerAndConfigurationSettings) { this.settings.add(settings) }

  companion object {
    @JvmStatic fun getInstanceImpl(project: Project): RunManagerImpl = project.service()
  }
}

class RunnerAndConfigurationSettingsImpl(val manager: RunManagerImpl, override val configuration: RunConfiguration) : RunnerAndConfigurationSettings {
  override val uniqueID: String get() = "${configuration.javaClass.name}.${configuration.name}"
}

fun RunnerAndConfigurationSettings.isOfSameType(other: RunnerAndConfigurationSettings): Boolean =
  configuration.javaClass == other.configuration.javaClass && configuration.name == other.configuration.name
