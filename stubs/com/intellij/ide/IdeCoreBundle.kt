// Stand-in for the host platform: its message bundles. The platform's texts are not here, so a
// message is its key.
package com.intellij.ide

object IdeCoreBundle {
  @JvmStatic fun message(key: String, vararg params: Any): String = key
}
