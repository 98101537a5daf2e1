// Stand-in for the protocol library: sizes as protocol models and the host's image cache (it holds
// no images here, so it never drops any).
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxSize
import java.awt.Dimension

fun Dimension.toLx(): LxSize = LxSize(width, height)

object LuxImageCache {
  class Backend {
    fun onItemsRemoved(listener: (List<Any>) -> Unit) {}
  }
}
