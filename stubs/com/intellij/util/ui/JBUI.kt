// Stand-in for the host platform: UI factory helpers.
package com.intellij.util.ui

import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component

object JBUI {
  object Panels {
    @JvmStatic fun simplePanel(comp: Component): BorderLayoutPanel = BorderLayoutPanel().addToCenter(comp)
  }
}
