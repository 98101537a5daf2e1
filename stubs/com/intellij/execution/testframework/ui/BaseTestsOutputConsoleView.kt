// Stand-in for the host platform: a tests view console: the console properties and the text
// console it wraps, and the printer that shows the selected test's output.
package com.intellij.execution.testframework.ui

import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.ui.ConsoleView
import javax.swing.JComponent
import javax.swing.JPanel

class TestsOutputConsolePrinter {
  /** The test whose output is shown. */
  var selectedTest: AbstractTestProxy? = null
    private set

  fun updateOnTestSelected(test: AbstractTestProxy) {
    selectedTest = test
  }
}

open class BaseTestsOutputConsoleView(val properties: TestConsoleProperties, val console: ConsoleView) : ConsoleView {
  override val component: JComponent = JPanel()
  val printer: TestsOutputConsolePrinter? = TestsOutputConsolePrinter()
}
