// Stand-in for the host platform: hears modal entities (dialogs, progress windows) come and go.
package com.intellij.openapi.application

fun interface ModalityStateListener {
  fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any)
}
