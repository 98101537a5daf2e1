// Stand-in for the host platform: the keymap manager, holding the keymaps (the default one
// first) in a scheme manager and the active keymap.
package com.intellij.openapi.keymap.ex

import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.impl.DefaultKeymap
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.options.SchemeManager

class KeymapManagerEx {
  val schemeManager = SchemeManager<Keymap>().apply { addScheme(KeymapImpl(DefaultKeymap.getInstance().defaultKeymapName, null)) }
  var activeKeymap: Keymap = schemeManager.allSchemes.first()

  fun getKeymap(name: String): Keymap? = schemeManager.findSchemeByName(name)

  companion object {
    private val instance = KeymapManagerEx()
    @JvmStatic fun getInstanceEx() = instance
  }
}
