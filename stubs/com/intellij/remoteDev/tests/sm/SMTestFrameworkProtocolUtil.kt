// Stand-in for the host platform: encodes test location URLs for the protocol.
package com.intellij.remoteDev.tests.sm

import java.net.URLEncoder

object SMTestFrameworkProtocolUtil {
  @Deprecated("Location URLs are sent encoded")
  @JvmStatic fun encodeLocationUrl(url: String?): String = URLEncoder.encode(url ?: "", Charsets.UTF_8)
}
