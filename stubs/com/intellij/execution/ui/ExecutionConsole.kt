// Stand-in for the host platform: the console of a run, and consoles showing text.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ExecutionConsole : Disposable {
  val component: JComponent
  override fun dispose() {}
}

interface ConsoleView : ExecutionConsole {
  /** Shows text of a content type; user input also goes to the attached process. */
  fun print(text: String, contentType: ConsoleViewContentType) {}
}
