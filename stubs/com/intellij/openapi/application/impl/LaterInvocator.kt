// Stand-in for the host platform: the stack of modal entities. Listeners hear an entity before it
// is pushed and before it is popped (so it is still on the stack then).
package com.intellij.openapi.application.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

object LaterInvocator {
  private val entities = CopyOnWriteArrayList<Any>()
  private val listeners = CopyOnWriteArrayList<ModalityStateListener>()

  @JvmStatic fun getCurrentModalEntities(): Array<Any> = entities.toTypedArray()

  @JvmStatic fun addModalityStateListener(listener: ModalityStateListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  @JvmStatic fun enterModal(modalEntity: Any) {
    listeners.forEach { it.beforeModalityStateChanged(true, modalEntity) }
    entities.add(modalEntity)
  }

  @JvmStatic fun leaveModal(modalEntity: Any) {
    listeners.forEach { it.beforeModalityStateChanged(false, modalEntity) }
    entities.remove(modalEntity)
  }
}
