// Stand-in for the host platform: finds the console manager of an external system task: the
// first registered one that applies, else the default.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.service.execution.DefaultExternalSystemExecutionConsoleManager
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemExecutionConsoleManager

object ExternalSystemUtil {
  @JvmStatic fun getConsoleManagerFor(task: ExternalSystemTask): ExternalSystemExecutionConsoleManager =
    ExternalSystemExecutionConsoleManager.EP_NAME.extensionList.firstOrNull { it.isApplicableFor(task) } ?: DefaultExternalSystemExecutionConsoleManager()
}
