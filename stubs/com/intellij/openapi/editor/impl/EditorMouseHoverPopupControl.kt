// Stand-in for the host platform: turns editor hover popups off and on per holder and tells the
// listeners.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

@Service
class EditorMouseHoverPopupControl {
  private val listeners = CopyOnWriteArrayList<(Any, Boolean) -> Unit>()

  fun addListener(listener: (holder: Any, isDisabled: Boolean) -> Unit, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  fun setPopupsDisabled(holder: Any, disabled: Boolean) = listeners.forEach { it(holder, disabled) }

  companion object {
    @JvmStatic fun getInstance(): EditorMouseHoverPopupControl = service()
  }
}
