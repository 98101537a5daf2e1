/*
 * Browser URL opener that acts only in unattended mode with a controller session present, and then
 * hands the URL to UnattendedHostOpenUrlHelper to open on the controller client. In every other
 * case it returns false and opens nothing.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.ide.browsers.UrlOpener
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

internal class UnattendedHostUrlOpener : UrlOpener() {
  override fun openUrl(browser: WebBrowser, url: String, project: Project?): Boolean {
    if (!UnattendedHostManager.getInstance().isUnattendedMode) {
      return false
    }
    return application.getControllerSessionOrNull().let { controllerSession ->
      if (controllerSession == null) {
        return@let false
      }
      return@let UnattendedHostOpenUrlHelper.openUrlOnControllerWithPortForward(url, project)
    }
  }
}
