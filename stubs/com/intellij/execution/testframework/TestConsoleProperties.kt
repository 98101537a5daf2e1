// Stand-in for the host platform: the settings of a test run's console: its project, test
// framework, search scope and the console it shows in.
package com.intellij.execution.testframework

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

open class TestConsoleProperties(val project: Project, private val testFrameworkName: String) {
  val scope: GlobalSearchScope get() = GlobalSearchScope.allScope(project)
  var console: ConsoleView? = null

  fun getTestFrameworkName(): String = testFrameworkName
}
