// Stand-in for the host platform: the service behind message dialogs; a shown dialog is recorded
// in Messages.shown and answers its first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?, alwaysUseIdeaUI: Boolean): Int {
    Messages.shown.add(Messages.Shown(project, message, title, icon))
    return 0
  }

  companion object {
    private val instance = MessagesService()
    @JvmStatic fun getInstance() = instance
  }
}
