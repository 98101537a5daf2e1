// Stand-in for the host platform: a run configuration that makes its own test console properties.
package com.intellij.execution.testframework.actions

import com.intellij.execution.Executor
import com.intellij.execution.testframework.TestConsoleProperties

interface ConsolePropertiesProvider {
  fun createTestConsoleProperties(executor: Executor): TestConsoleProperties?
}
