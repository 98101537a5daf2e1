// Stand-in for the host platform: consoles with an input line, and a console that switches
// between two others.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView
import javax.swing.JComponent
import javax.swing.JPanel

open class LanguageConsoleImpl : ConsoleView {
  override val component: JComponent = JPanel()
}

class DuplexConsoleView : ConsoleView {
  override val component: JComponent = JPanel()
}
