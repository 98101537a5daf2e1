// Stand-in for the host platform: the status bar and the progresses it shows. The host emits
// each shown progress into visibleProcessFlow; a progress's state flow ends when it finishes.
package com.intellij.openapi.wm.impl.status

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.wm.StatusBar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

data class ProgressState(val text: String?, val details: String?, val fraction: Double?)

class VisibleProgress(
  val title: String,
  val clientId: ClientId?,
  val canceler: (() -> Unit)?,
  val state: Flow<ProgressState>,
) {
  override fun toString() = "VisibleProgress($title)"
}

class IdeStatusBarImpl : StatusBar {
  val visibleProcessFlow = MutableSharedFlow<VisibleProgress>(extraBufferCapacity = 64)
}
