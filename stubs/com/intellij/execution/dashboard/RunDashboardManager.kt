// Stand-in for the host platform: the Services view, holding the configurations shown in it.
package com.intellij.execution.dashboard

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class RunDashboardManager {
  /**
   * Kept per configuration here, whereas the platform decides by whether the configuration's type
   * is listed for the Services view.
   */
  private val shown = ConcurrentHashMap.newKeySet<RunConfiguration>()

  fun isShowInDashboard(configuration: RunConfiguration): Boolean = configuration in shown

  fun setShowInDashboard(configuration: RunConfiguration, show: Boolean) { if (show) shown.add(configuration) else shown.remove(configuration) }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunDashboardManager = project.service()
  }
}
