// Stand-in for the host platform: common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getOkButtonText(): String = "OK"
}
