/*
 * Serves the remote settings-sync API by passing each call straight to the backend sync service,
 * which is fetched once when the object is built. Only backup creation adds logic: a null result
 * becomes a failure, so callers get either a path string or an exception.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileUpdate
import kotlinx.coroutines.flow.Flow

internal class FileBasedSettingsSyncApiImpl : FileBasedSettingsSyncApi {
  /**
   * Looked up at construction, so the service must be obtainable whenever the RPC provider creates
   * this object.
   */
  private val fileBasedSettingsSyncService = BackendFileBasedSettingsSyncService.getInstance()

  override suspend fun onInitialSyncCompleted() {
    fileBasedSettingsSyncService.onInitialSyncCompleted()
  }

  override suspend fun hasInitialSyncCompletedBefore(): Boolean {
    return fileBasedSettingsSyncService.hasInitialSyncCompletedBefore()
  }

  override suspend fun getOptionsDirectoryPath(): String {
    return fileBasedSettingsSyncService.getOptionsDirectoryPath()
  }

  override suspend fun getSettingsFileList(): List<String> {
    // The list and the update flow are read as properties of the service, not built here.
    return fileBasedSettingsSyncService.settingsFileList
  }

  override suspend fun getSettingsFileUpdates(): Flow<SettingsFileUpdate> {
    return fileBasedSettingsSyncService.settingsFileUpdates
  }

  override suspend fun readSettingsFile(file: String): ByteArray {
    return fileBasedSettingsSyncService.readSettingsFile(file)
  }

  override suspend fun writeSettingsFile(file: String, content: ByteArray) {
    fileBasedSettingsSyncService.writeSettingsFile(file, content)
  }

  override suspend fun deleteSettingsFile(file: String) {
    fileBasedSettingsSyncService.deleteSettingsFile(file)
  }

  override suspend fun createSettingsBackup(): String {
    // checkNotNull throws IllegalStateException with "Settings backup failed" when the service
    // returns null; otherwise the non-null string is returned.
    return checkNotNull(fileBasedSettingsSyncService.createSettingsBackup()) { "Settings backup failed" }
  }
}
