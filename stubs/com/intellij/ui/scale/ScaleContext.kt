// Stand-in for the host platform: the scale of the screen an icon is drawn for.
package com.intellij.ui.scale

class ScaleContext private constructor(val scale: Double) {
  companion object {
    @JvmStatic fun create() = ScaleContext(1.0)
  }
}
