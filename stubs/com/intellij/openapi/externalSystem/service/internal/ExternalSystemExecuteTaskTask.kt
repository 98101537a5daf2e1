// Stand-in for the host platform: a task running the configured tasks of an external system
// for a project.
package com.intellij.openapi.externalSystem.service.internal

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

/**
 * Only holds its id and settings; unlike the platform class, it cannot run the tasks.
 */
class ExternalSystemExecuteTaskTask(
  val ideProject: Project,
  val settings: ExternalSystemTaskExecutionSettings,
  val jvmParametersSetup: String?,
  val configuration: ExternalSystemRunConfiguration?,
) : ExternalSystemTask {
  override val id = ExternalSystemTaskId(settings.externalSystemId, ideProject.locationHash, counter.incrementAndGet())
  val tasksToExecute: List<String> get() = settings.taskNames

  private companion object {
    val counter = AtomicLong()
  }
}
