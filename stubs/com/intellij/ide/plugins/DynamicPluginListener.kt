// Stand-in for the host platform: plug-ins loaded and unloaded while the host runs.
package com.intellij.ide.plugins

import com.intellij.util.messages.Topic

interface IdeaPluginDescriptor {
  val pluginId: String
}

interface DynamicPluginListener {
  fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {}
  fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {}

  companion object {
    @JvmField val TOPIC = Topic("dynamic plugins", DynamicPluginListener::class.java)
  }
}
