// Stand-in for the host platform: a keymap with its parent, and the name of the default keymap.
package com.intellij.openapi.keymap.impl

import com.intellij.openapi.keymap.Keymap

open class KeymapImpl(override val name: String, val parent: KeymapImpl?) : Keymap {
  override fun toString() = name
}

class DefaultKeymap {
  val defaultKeymapName = "Default"

  companion object {
    private val instance = DefaultKeymap()
    @JvmStatic fun getInstance() = instance
  }
}
