/*
 * Turns on split debugger mode only when the app runs as a remote development host and the
 * registry key xdebugger.toolwindow.split.remdev is enabled. Both conditions must hold.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.idea.AppMode
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.XDebuggerSplitModeEnabler

class RemDevServerSplitDebuggerModeEnabler : XDebuggerSplitModeEnabler {
  override fun useSplitDebuggerMode(): Boolean {
    return AppMode.isRemoteDevHost() && Registry.`is`("xdebugger.toolwindow.split.remdev")
  }
}
