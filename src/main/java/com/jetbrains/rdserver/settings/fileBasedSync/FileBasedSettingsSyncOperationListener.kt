/*
 * Relays each settings storage write, with its content, and each delete to the backend sync
 * service fetched at construction; instances are attached to the storage manager for controller
 * sessions.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.configurationStore.OperationListener

internal class FileBasedSettingsSyncOperationListener : OperationListener {
  private val fileBasedSettingsSyncService: BackendFileBasedSettingsSyncService = BackendFileBasedSettingsSyncService.getInstance()

  override fun onWrite(fileSpec: String, content: ByteArray) {
    fileBasedSettingsSyncService.onSettingsFileWritten(fileSpec, content)
  }

  override fun onDelete(fileSpec: String) {
    fileBasedSettingsSyncService.onSettingsFileDeleted(fileSpec)
  }
}
