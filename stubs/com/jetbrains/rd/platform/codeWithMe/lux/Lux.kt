// Stand-in for the protocol library: sizes as protocol models and the host's image cache, which
// tells its listeners which keys it dropped.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxSize
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList

fun Dimension.toLx(): LxSize = LxSize(width, height)

object LuxImageCache {
  class Backend {
    private val removedListeners = CopyOnWriteArrayList<(List<Any>) -> Unit>()

    fun onItemsRemoved(listener: (List<Any>) -> Unit) {
      removedListeners.add(listener)
    }

    fun removeItems(keys: List<Any>) = removedListeners.forEach { it(keys) }
  }
}
