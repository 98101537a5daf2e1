// Stand-in for the host platform: a class loader that knows the plug-in it loads.
package com.intellij.ide.plugins.cl

interface PluginDescriptor {
  val isBundled: Boolean
}

interface PluginAwareClassLoader {
  val pluginDescriptor: PluginDescriptor
}
