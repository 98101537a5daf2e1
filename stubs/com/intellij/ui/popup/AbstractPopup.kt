// Stand-in for the host platform: a popup that may close on a click outside, and the popup
// stack (the last opened is on top).
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractPopup : JBPopup {
  var isCancelOnClickOutside = true
}

class StackingPopupDispatcherImpl : StackingPopupDispatcher() {
  val popups = CopyOnWriteArrayList<JBPopup>()

  fun findPopup(): JBPopup? = popups.lastOrNull()
}
