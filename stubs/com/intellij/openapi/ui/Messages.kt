// Stand-in for the host platform: message dialogs. Nothing is shown; each message is recorded.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  class Shown(val project: Project?, val message: String, val title: String?, val icon: Icon?)

  val shown = CopyOnWriteArrayList<Shown>()

  @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

  @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String?, icon: Icon?) {
    shown.add(Shown(project, message, title, icon))
  }
}
