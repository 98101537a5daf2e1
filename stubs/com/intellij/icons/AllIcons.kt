// Stand-in for the host platform: the icons the plug-in shows, each a blank icon known by its path.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Icons here paint nothing and always report 16 by 16, whereas the platform's icons draw real
 * images.
 */
class NamedIcon(private val path: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = path
}

object AllIcons {
  object Actions { @JvmField val More: Icon = NamedIcon("actions/more") }
  object CodeWithMe {
    @JvmField val CwmAccessDotOn: Icon = NamedIcon("codeWithMe/cwmAccessDotOn")
    @JvmField val CwmAccessDotOff: Icon = NamedIcon("codeWithMe/cwmAccessDotOff")
  }
  object Modules { @JvmField val Split: Icon = NamedIcon("modules/split") }
  object General {
    @JvmField val Warning: Icon = NamedIcon("general/warning")
    @JvmField val Add: Icon = NamedIcon("general/add")
    @JvmField val BalloonError: Icon = NamedIcon("general/balloonError")
    @JvmField val InspectionsOK: Icon = NamedIcon("general/inspectionsOK")
  }
}
