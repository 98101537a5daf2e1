// Stand-in for the host platform: extensions that turn a session's additional tab component into
// an id a client can show, and back.
package com.intellij.platform.debugger.impl.shared

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

interface XDebugSessionAdditionalTabComponentConverter {
  fun convertToId(project: Project, sessionTabScope: CoroutineScope, component: JComponent): Int?
  fun getComponent(project: Project, id: Int): JComponent?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<XDebugSessionAdditionalTabComponentConverter>("com.intellij.xdebugger.additionalTabComponentConverter")
  }
}
