// Stand-in for the host platform: reports of plug-in faults, here written to the log.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Logger

object PluginException {
  @JvmStatic fun reportDeprecatedUsage(signature: String, details: String) =
    Logger.getInstance(PluginException::class.java).warn("$signature is deprecated. $details")
}
