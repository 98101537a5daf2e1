// Stand-in for the host platform: a project's tool windows, registered by id, shown on request.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object ToolWindowId {
  const val RUN = "Run"
  const val DEBUG = "Debug"
}

class ToolWindow(val id: String) {
  var isVisible = false
    private set

  /**
   * This only sets isVisible, whereas the platform's ToolWindow.show also puts the window on
   * screen.
   */
  fun show() { isVisible = true }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String): ToolWindow = toolWindows.getOrPut(id) { ToolWindow(id) }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
