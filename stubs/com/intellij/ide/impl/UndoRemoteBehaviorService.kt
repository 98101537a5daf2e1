// Stand-in for the host platform: how undo behaves with remote clients; the debug dump is on
// when its registry key is set.
package com.intellij.ide.impl

import com.intellij.openapi.util.registry.Registry

object UndoRemoteBehaviorService {
  @JvmStatic fun debugExperimentalFrontendUndo(): Boolean = Registry.`is`("ide.undo.frontend.debug")
}
