// Stand-in for the host platform: the settings tree, which tells the project a page belongs to
// (the given one; pages here carry no project of their own).
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

object SettingsTreeView {
  @JvmStatic fun prepareProject(project: Project?, configurable: Configurable?): Project? = project
}

/** Highlights on a page the options matching the settings search. */
class SpotlightPainter(val target: JComponent) {
  var filter: String? = null
    private set

  fun update(filter: String?) {
    this.filter = filter
    target.repaint()
  }
}
