// Stand-in for the host platform: the options of the built-in web server.
package org.jetbrains.builtInWebServer

class BuiltInServerOptions {
  var builtInServerPort = 63342
  var builtInServerAvailableExternally = false

  companion object {
    private val instance = BuiltInServerOptions()
    @JvmStatic fun getInstance() = instance
  }
}
