// Stand-in for the host platform: named schemes (colour schemes, keymaps) and a scheme manager
// holding them and the current one.
package com.intellij.openapi.options

import java.util.concurrent.CopyOnWriteArrayList

interface Scheme {
  val name: String

  companion object {
    /**
     * Returns the name unchanged here, while the platform strips the prefix that marks an editable
     * copy of a scheme.
     */
    @JvmStatic fun getBaseName(name: String): String = name
  }
}

open class SchemeManager<T : Scheme> {
  private val schemes = CopyOnWriteArrayList<T>()
  var activeScheme: T? = null
    private set

  val allSchemes: List<T> get() = schemes.toList()
  val currentSchemeName: String? get() = activeScheme?.name

  fun findSchemeByName(name: String): T? = schemes.firstOrNull { it.name == name }

  fun addScheme(scheme: T, replaceExisting: Boolean = true) {
    if (replaceExisting) findSchemeByName(scheme.name)?.let { removeScheme(it) }
    schemes.add(scheme)
  }

  fun removeScheme(scheme: T) {
    schemes.remove(scheme)
    if (activeScheme == scheme) activeScheme = null
  }

  fun removeScheme(name: String): T? = findSchemeByName(name)?.also { removeScheme(it) }

  fun setCurrent(scheme: T?) { activeScheme = scheme }
}
