// Stand-in for the host platform: an extension point whose extensions are registered for a class
// (the forClass attribute); the extension for a class is the one for it or its nearest superclass.
package com.intellij.openapi.util

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

open class ClassExtension<T : Any>(private val epName: String) {
  private val created = ConcurrentHashMap<String, T>()

  @Suppress("UNCHECKED_CAST")
  fun forClass(cls: Class<*>): T? {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    for (c in generateSequence(cls) { it.superclass }) {
      val extension = PluginManagerCore.extensions.firstOrNull { it.extensionPoint == epName && it.attributes["forClass"] == c.name } ?: continue
      return created.getOrPut(c.name) { app.instantiate(app.loadClass(extension.implementation!!)) as T }
    }
    return null
  }
}
