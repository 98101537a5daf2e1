// Stand-in for the host platform: the mode the application was started in.
package com.intellij.idea

object AppMode {
  @Volatile var remoteDevHost: Boolean = false

  @JvmStatic fun isRemoteDevHost(): Boolean = remoteDevHost
}
