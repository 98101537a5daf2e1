// Stand-in for the host platform: what is known of the client's operating system.
package com.intellij.openapi.client

class ClientSystemInfo {
  private var macClient = false

  fun setMacClient(isMac: Boolean) { macClient = isMac }

  companion object {
    private val instance = ClientSystemInfo()
    @JvmStatic fun getInstance(): ClientSystemInfo? = instance
    @JvmStatic fun isMac(): Boolean = instance.macClient
  }
}
