// Stand-in for the host platform: the toolkit of projected windows, told whether the client is a Mac.
package com.intellij.platform.impl.toolkit

class IdeToolkit {
  var isMacClient = false
    private set

  fun setMacClient(isMac: Boolean) { isMacClient = isMac }

  companion object {
    private val instance = IdeToolkit()
    @JvmStatic fun getInstance() = instance
  }
}
