// Stand-in for the host platform: the style and colours of plain text fragments, and the
// application's icon.
package com.intellij.ui

import com.intellij.icons.NamedIcon
import com.intellij.ui.scale.ScaleContext
import java.awt.Color
import javax.swing.Icon

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = 0
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.LIGHT_GRAY)
  }
}

fun loadSmallApplicationIcon(scaleContext: ScaleContext): Icon = NamedIcon("application")
