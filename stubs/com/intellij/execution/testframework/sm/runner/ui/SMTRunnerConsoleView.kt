// Stand-in for the host platform: the test runner's console view.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView
import com.intellij.execution.ui.ConsoleView

class SMTRunnerConsoleView(properties: TestConsoleProperties, console: ConsoleView) : BaseTestsOutputConsoleView(properties, console)
