/*
 * Reports a notification as blocked when its group id equals the display id of the test runner's
 * notification group.
 */
package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.TestsUIUtil
import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.ui.BackendNotificationFilter

class BackendTestNotificationFilter : BackendNotificationFilter {
  override fun blockNotification(notification: Notification, session: ClientAppSession, project: Project?): Boolean {
    // Only the group id decides the result, so the session and the project play no part.
    return notification.groupId == TestsUIUtil.getNotificationGroup().displayId
  }
}
