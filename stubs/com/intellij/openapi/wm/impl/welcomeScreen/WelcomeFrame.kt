// Stand-in for the host platform: the welcome frame, shown when no project is open (counted).
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.project.ProjectManager

object WelcomeFrame {
  @Volatile var shownCount = 0

  @JvmStatic fun showIfNoProjectOpened() {
    if (ProjectManager.getInstance().openProjects.isEmpty()) shownCount++
  }
}
