// Stand-in for the host platform: network helpers.
package com.intellij.util.net

object NetUtils {
  @JvmStatic fun isLocalhost(host: String?): Boolean = host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "[::1]"
}
