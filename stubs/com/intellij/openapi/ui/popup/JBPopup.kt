// Stand-in for the host platform: popups and the dispatcher keeping the stack of open ones.
package com.intellij.openapi.ui.popup

import com.intellij.ui.popup.StackingPopupDispatcherImpl
import javax.swing.JComponent

interface JBPopup {
  val content: JComponent
  fun canClose(): Boolean
  fun cancel()
}

abstract class StackingPopupDispatcher {
  companion object {
    private val instance = StackingPopupDispatcherImpl()
    @JvmStatic fun getInstance(): StackingPopupDispatcher = instance
  }
}
