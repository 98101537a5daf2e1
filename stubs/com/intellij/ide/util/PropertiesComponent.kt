// Stand-in for the host platform: application-wide named values, kept in memory.
package com.intellij.ide.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/**
 * Values live only in memory here, whereas the platform persists them.
 */
@Service
class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun setValue(name: String, value: Boolean) { values[name] = value.toString() }

  fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = values[name]?.toBoolean() ?: defaultValue

  companion object {
    @JvmStatic fun getInstance(): PropertiesComponent = service()
  }
}
