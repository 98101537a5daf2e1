// Stand-in for the host platform: whether the IDE can restart itself, and the arguments it
// restarts with; a callback interface.
package com.intellij.util

object Restarter {
  @Volatile var supported = false
  @Volatile var mainAppArgs: List<String>? = null
    private set

  @JvmStatic fun isSupported(): Boolean = supported
  @JvmStatic fun setMainAppArgs(args: List<String>) { mainAppArgs = args }
}

fun interface Consumer<T> {
  fun consume(t: T)
}
