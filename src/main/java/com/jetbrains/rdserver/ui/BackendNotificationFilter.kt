package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Keeps host notifications from a client: true blocks the notification for that session.
 */
interface BackendNotificationFilter {
  companion object {
    val EP = ExtensionPointName<BackendNotificationFilter>("com.intellij.rdserver.notificationFilter")
  }

  fun blockNotification(notification: Notification, session: ClientAppSession, project: Project?): Boolean
}
