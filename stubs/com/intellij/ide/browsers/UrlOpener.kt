// Stand-in for the host platform: browsers and the openers that may open a URL in them
// (extensions of com.intellij.urlOpener, asked in order).
package com.intellij.ide.browsers

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

class WebBrowser(val name: String)

abstract class UrlOpener {
  abstract fun openUrl(browser: WebBrowser, url: String, project: Project?): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<UrlOpener>("com.intellij.urlOpener")
  }
}
