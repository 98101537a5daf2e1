// Stand-in for the host platform: registry keys. Values are settable; a key never set is false
// (or the default the caller gives).
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asBoolean(): Boolean = Registry.values[key]?.toBoolean() ?: false
  fun setValue(value: Boolean) { Registry.values[key] = value.toString() }
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
}
