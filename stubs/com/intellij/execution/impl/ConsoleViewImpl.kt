// Stand-in for the host platform: a text console (a Swing component) showing its editor. It keeps
// what is printed with its content type, and passes user input to the process it is attached to.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl(val project: Project, val editor: Editor?) : JPanel(), ConsoleView {
  override val component: JComponent get() = this
  val printed = CopyOnWriteArrayList<Pair<String, ConsoleViewContentType>>()
  @Volatile private var processHandler: ProcessHandler? = null

  fun attachToProcess(processHandler: ProcessHandler) { this.processHandler = processHandler }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    printed.add(text to contentType)
    if (contentType != ConsoleViewContentType.USER_INPUT) return
    processHandler?.processInput?.run { write(text.toByteArray()); flush() }
  }
}
