// Stand-in for the host platform: runs on the event dispatch thread, at once when already there.
package com.intellij.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState

object ModalityUiUtil {
  @JvmStatic fun invokeLaterIfNeeded(modalityState: ModalityState, runnable: Runnable) {
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) runnable.run() else app.invokeLater(runnable, modalityState)
  }
}
