// Stand-in for the host platform: the build tool window's view, wrapping the console it shows.
package com.intellij.build

import com.intellij.execution.ui.ExecutionConsole
import javax.swing.JComponent
import javax.swing.JPanel

class BuildView(val consoleView: ExecutionConsole?) : ExecutionConsole {
  override val component: JComponent = JPanel()
}
