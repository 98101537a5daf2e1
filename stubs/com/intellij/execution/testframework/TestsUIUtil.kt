// Stand-in for the host platform: helpers of the tests view: the test runner's notification
// group and the navigatable of a test's location.
package com.intellij.execution.testframework

import com.intellij.notification.NotificationGroup
import com.intellij.pom.Navigatable

object TestsUIUtil {
  private val notificationGroup = NotificationGroup("Test Runner")

  @JvmStatic fun getNotificationGroup(): NotificationGroup = notificationGroup

  /** Navigates to the proxy's location, if it has one, when asked to. */
  @JvmStatic fun getOpenFileDescriptor(proxy: AbstractTestProxy, properties: TestConsoleProperties): Navigatable =
    object : Navigatable {
      override fun navigate(requestFocus: Boolean) {
        proxy.getLocation(properties.project, properties.scope)?.navigatable?.navigate(requestFocus)
      }
    }
}
