/*
 * Exposes two default-settings operations on the backend: it reports the next config backup path
 * and starts restoring default settings. After that restore has begun, it restarts the IDE.
 */
package com.jetbrains.rdserver.settings.defaults

import com.intellij.configurationStore.defaults.DefaultSettingsHelper
import com.intellij.openapi.application.ConfigBackup
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi

class DefaultSettingsApiImpl : DefaultSettingsApi {
  override suspend fun getNextBackupPath(): String {
    return ConfigBackup.getNextBackupPath(PathManager.getConfigDir()).toString()
  }

  override suspend fun initiateRestoringDefaultSettingsAndRestart() {
    DefaultSettingsHelper.initiateRestoringDefaultSettings()
    // The exit is queued rather than called inline, so this suspend call returns before the
    // forced, already-confirmed restart begins.
    application.invokeLater {
      application.exit(/* force = */true, /* exitConfirmed = */ true, /* restart = */ true)
    }
  }
}
