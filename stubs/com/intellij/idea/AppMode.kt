// Stand-in for the host platform: the mode the IDE runs in (set by whoever starts the host).
package com.intellij.idea

object AppMode {
  @Volatile var remoteDevHost: Boolean = false

  @JvmStatic fun isRemoteDevHost(): Boolean = remoteDevHost
}
