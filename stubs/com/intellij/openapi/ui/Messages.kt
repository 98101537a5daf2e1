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

  const val YES = 0
  const val NO = 1

  /** What a yes/no dialog answers: the caller sets it. */
  @Volatile var answer = NO

  @JvmStatic fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

  @JvmStatic fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int {
    shown.add(Shown(project, message, title, icon))
    return answer
  }
}
