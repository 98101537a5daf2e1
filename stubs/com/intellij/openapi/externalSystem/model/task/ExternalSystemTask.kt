// Stand-in for the host platform: tasks of an external build system, known by their ids.
package com.intellij.openapi.externalSystem.model.task

data class ExternalSystemTaskId(val systemId: String, val ideProjectId: String, val id: Long)

interface ExternalSystemTask {
  val id: ExternalSystemTaskId
}
