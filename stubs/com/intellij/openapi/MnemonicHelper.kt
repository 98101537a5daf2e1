// Stand-in for the host platform: mnemonic handling for a component tree (nothing to set up here).
package com.intellij.openapi

import java.awt.Component

object MnemonicHelper {
  @JvmStatic fun init(component: Component) {}
}
