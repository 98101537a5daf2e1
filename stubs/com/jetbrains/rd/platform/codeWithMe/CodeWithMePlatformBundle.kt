// Stand-in for the protocol library's message bundle. Its texts are not here, so a message is its key.
package com.jetbrains.rd.platform.codeWithMe

object CodeWithMePlatformBundle {
  @JvmStatic fun message(key: String, vararg params: Any): String = key
}
