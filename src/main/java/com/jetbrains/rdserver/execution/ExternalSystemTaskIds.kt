package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ExternalSystemTaskIdModel

/**
 * The task id as the client knows it: its system, the project's location hash as the project id,
 * and its number.
 */
fun ExternalSystemTaskId.toModel(project: Project): ExternalSystemTaskIdModel =
  ExternalSystemTaskIdModel(systemId, project.locationHash, id)
