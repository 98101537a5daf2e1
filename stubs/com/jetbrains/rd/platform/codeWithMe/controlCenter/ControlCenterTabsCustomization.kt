// Stand-in for the protocol library: a tab of the control center, with its title and whether a
// project has it.
package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.project.Project

interface ControlCenterTabsCustomization {
  val title: String
  fun isAvailable(project: Project): Boolean = true
}
