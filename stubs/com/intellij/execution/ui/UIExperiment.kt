// Stand-in for the host platform: whether the new debugger UI is on (a registry key).
package com.intellij.execution.ui

import com.intellij.openapi.util.registry.Registry

object UIExperiment {
  @JvmStatic fun isNewDebuggerUIEnabled(): Boolean = Registry.`is`("debugger.new.tool.window.layout")
}
