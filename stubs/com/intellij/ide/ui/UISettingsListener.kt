// Stand-in for the host platform: the topics told about changed UI settings and look and feel.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

class UISettings

fun interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: UISettings)

  companion object {
    @JvmField val TOPIC = Topic("UI settings", UISettingsListener::class.java)
  }
}

interface LafManager

fun interface LafManagerListener {
  fun lookAndFeelChanged(source: LafManager)

  companion object {
    @JvmField val TOPIC = Topic("look and feel", LafManagerListener::class.java)
  }
}
