// Stand-in for the host platform: console properties of the test runner.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.openapi.project.Project

open class SMTRunnerConsoleProperties(project: Project, testFrameworkName: String) : TestConsoleProperties(project, testFrameworkName) {
  /** Whether the runner reports tests by ids rather than by names. */
  var isIdBasedTestTree = false
}
