// Stand-in for the host platform: a run tab's layout holding its own content manager and panel.
package com.intellij.execution.ui.layout.impl

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

open class RunnerLayoutUiImpl : RunnerLayoutUi {
  override val component: JComponent = JPanel()
  override val contentManager = ContentManager()
}
