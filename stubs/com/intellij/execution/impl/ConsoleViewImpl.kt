// Stand-in for the host platform: a text console (a Swing component) showing its editor.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl(val project: Project, val editor: Editor?) : JPanel(), ConsoleView {
  override val component: JComponent get() = this
}
