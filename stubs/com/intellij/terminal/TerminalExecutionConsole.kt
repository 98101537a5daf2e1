// Stand-in for the host platform: a console that runs its process in a terminal.
package com.intellij.terminal

import com.intellij.execution.ui.ConsoleView
import javax.swing.JComponent
import javax.swing.JPanel

class TerminalExecutionConsole : ConsoleView {
  override val component: JComponent = JPanel()
}
