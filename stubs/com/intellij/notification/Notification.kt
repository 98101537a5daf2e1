// Stand-in for the host platform: notifications and their groups.
package com.intellij.notification

class NotificationGroup(val displayId: String)

class Notification(val groupId: String, val title: String, val content: String)
