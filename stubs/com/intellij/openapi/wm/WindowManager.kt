// Stand-in for the host platform: the window manager, giving one status bar per project.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import java.util.concurrent.ConcurrentHashMap

interface StatusBar

class WindowManager {
  private val statusBars = ConcurrentHashMap<Project, IdeStatusBarImpl>()

  fun getStatusBar(project: Project): StatusBar = statusBars.getOrPut(project) { IdeStatusBarImpl() }

  companion object {
    private val instance = WindowManager()
    @JvmStatic fun getInstance(): WindowManager = instance
  }
}
