// Stand-in for the protocol models and host platform: the remote API of file-based settings sync,
// its file updates, the settings file topic and the settings backup helper.
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.openapi.application.ConfigBackup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.messages.Topic
import fleet.rpc.RemoteApi
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

interface FileBasedSettingsSyncApi : RemoteApi<Unit> {
  suspend fun onInitialSyncCompleted()
  suspend fun hasInitialSyncCompletedBefore(): Boolean
  suspend fun getOptionsDirectoryPath(): String
  suspend fun getSettingsFileList(): List<String>
  suspend fun getSettingsFileUpdates(): Flow<SettingsFileUpdate>
  suspend fun readSettingsFile(file: String): ByteArray
  suspend fun writeSettingsFile(file: String, content: ByteArray)
  suspend fun deleteSettingsFile(file: String)
  suspend fun createSettingsBackup(): String
}

sealed class SettingsFileUpdate(val file: String) {
  class Written(file: String, val content: ByteArray) : SettingsFileUpdate(file)
  class Deleted(file: String) : SettingsFileUpdate(file)
}

interface SettingsFileListener {
  fun settingsFileWritten(file: String) {}
  fun settingsFileDeleted(file: String) {}

  companion object {
    @JvmField val SETTINGS_FILE_TOPIC = Topic(SettingsFileListener::class.java)
  }
}

object BackupHelper {
  /** Copies [configDir] to its next backup path and returns that path, or null (logged) when the copy fails. */
  @JvmStatic fun createSettingsBackup(configDir: Path, log: Logger): String? = try {
    val backup = ConfigBackup.getNextBackupPath(configDir)
    configDir.toFile().copyRecursively(backup.toFile())
    backup.toString()
  }
  catch (e: Exception) {
    log.warn("Failed to back up $configDir", e)
    null
  }
}
