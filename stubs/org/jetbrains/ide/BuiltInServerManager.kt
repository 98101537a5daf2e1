// Stand-in for the host platform: the built-in web server's port: the one it listens on, unless
// overridden.
package org.jetbrains.ide

class BuiltInServerManager {
  var listeningPort = 63342
  @Volatile private var overriddenPort: Int? = null

  val port: Int get() = overriddenPort ?: listeningPort

  fun overridePort(port: Int?) { overriddenPort = port }

  companion object {
    private val instance = BuiltInServerManager()
    @JvmStatic fun getInstance() = instance
  }
}
