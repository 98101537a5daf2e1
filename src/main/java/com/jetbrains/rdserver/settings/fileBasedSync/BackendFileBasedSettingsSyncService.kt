/*
 * Serves the backend side of file-based settings sync. The names of the files to sync come from
 * FileBasedSettingsSyncListProvider extensions and are collected again whenever that extension
 * point changes. That list decides which local write and delete notifications become updates on a
 * shared flow. Incoming changes travel the other way through writeSettingsFile and
 * deleteSettingsFile. These change the file under the options directory, publish on the settings
 * file topic and then reload the affected components. A persisted flag records whether an initial
 * sync has ever completed.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.configurationStore.reloadComponents
import com.intellij.ide.settings.fileBasedSync.FileBasedSettingsSyncListProvider
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.extensions.impl.ExtensionPointImpl
import com.intellij.util.application
import com.intellij.util.io.safeOutputStream
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.BackupHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileListener
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileUpdate
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Service
class BackendFileBasedSettingsSyncService(private val coroutineScope: CoroutineScope) {

  /**
   * The whole list is swapped at once, so readers on any thread see either the old list or the new
   * one, never a partly built one.
   */
  private val _settingsFileList: AtomicReference<List<String>> = AtomicReference(collectSettingsFileList())

  /**
   * There is no replay, so a subscriber receives only the updates emitted after it starts
   * collecting.
   */
  private val _settingsFileUpdates: MutableSharedFlow<SettingsFileUpdate> = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)

  val settingsFileUpdates: SharedFlow<SettingsFileUpdate> = _settingsFileUpdates.asSharedFlow()

  val settingsFileList: List<String>
    get() = _settingsFileList.get()

  init {
    // The list is gathered again from all providers on each change of the extension point, and the
    // listener is tied to this service's coroutine scope.
    FileBasedSettingsSyncListProvider.EP_NAME.point.addChangeListener(coroutineScope) {
      _settingsFileList.set(collectSettingsFileList())
    }
  }

  /**
   * The flag is stored through PropertiesComponent, so it survives restarts.
   */
  fun onInitialSyncCompleted() = PropertiesComponent.getInstance().setValue(KEY_INITIAL_SYNC_COMPLETED_BEFORE, true)

  fun hasInitialSyncCompletedBefore(): Boolean = PropertiesComponent.getInstance().getBoolean(KEY_INITIAL_SYNC_COMPLETED_BEFORE)

  fun getOptionsDirectoryPath(): String = PathManager.getOptionsDir().toString()

  fun onSettingsFileWritten(file: String, content: ByteArray) {
    // Matching is exact on the string, and a file that is not in the list produces no update at
    // all.
    if (file !in _settingsFileList.get()) return

    // The unbounded buffer takes the update at once, so the caller is not blocked and updates keep
    // their order.
    _settingsFileUpdates.tryEmit(SettingsFileUpdate.Written(file, content))
  }

  fun onSettingsFileDeleted(file: String) {
    if (file !in _settingsFileList.get()) return

    _settingsFileUpdates.tryEmit(SettingsFileUpdate.Deleted(file))
  }

  fun readSettingsFile(file: String): ByteArray {
    LOG.trace {"Read settings file: $file"}
    return try {
      val path = resolveSettingsFile(file)
      // A missing file and a failed read both return an empty array, so callers cannot tell either
      // case apart from an empty file.
      if (path.exists()) path.readBytes() else ByteArray(0)
    }
    catch (e: Exception) {
      LOG.error("Failed to read settings file: $file", e)
      ByteArray(0)
    }
  }

  suspend fun writeSettingsFile(file: String, content: ByteArray) {
    LOG.trace {"Write settings file: $file ${content.size} bytes"}
    try {
      val path = resolveSettingsFile(file)
      path.safeOutputStream().use { it.write(content) }
      // Listeners are notified before the reload, so by then the new bytes are already on disk.
      application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileWritten(file)
      val stateStore = application.stateStore
      // With any other store type, the file is written and announced but no component is reloaded.
      if(stateStore is ComponentStoreImpl) {
        stateStore.reloadComponents(listOf(file), emptyList())
      }
    }
    catch (e: Exception) {
      // Cancellation and other control-flow exceptions still propagate, while real failures are
      // logged and swallowed.
      rethrowControlFlowException(e)
      LOG.error("Failed to write settings file and reload component: $file", e)
    }
  }

  suspend fun deleteSettingsFile(file: String) {
    LOG.trace { "Delete settings file: $file" }
    try {
      val path = resolveSettingsFile(file)
      // When the file did not exist, nothing is published and nothing is reloaded.
      if (path.deleteIfExists()) {
        application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileDeleted(file)
        val stateStore = application.stateStore
        if(stateStore is ComponentStoreImpl) {
          stateStore.reloadComponents(listOf(file), emptyList())
        }
      }
    }
    catch (e: Exception) {
      rethrowControlFlowException(e)
      LOG.error("Failed to delete settings file and reload component: $file", e)
    }
  }

  fun createSettingsBackup(): String? {
    return BackupHelper.createSettingsBackup(PathManager.getConfigDir(), LOG)
  }

  private fun resolveSettingsFile(file: String): Path {
    val base = PathManager.getOptionsDir().toAbsolutePath().normalize()
    val path = base.resolve(file).normalize()
    // Suppose the options directory is /cfg/options. Then "editor.xml" resolves to
    // /cfg/options/editor.xml, while "../x.xml" normalizes to /cfg/x.xml and "." to the base
    // itself. Both of those fail with IllegalArgumentException, which the callers catch and log.
    require(path.startsWith(base) && path != base) { "Settings file is outside of options directory: $file" }
    return path
  }

  private fun collectSettingsFileList(): List<String> {
    // A provider that throws is logged and skipped, so one failing extension does not empty the
    // list. Names repeated across providers are kept as they are.
    return FileBasedSettingsSyncListProvider.EP_NAME.extensionList.mapNotNull { provider ->
      runCatching {
        provider.getSettingsFileList()
      }.getOrLogException(Logger.getInstance(ExtensionPointImpl::class.java))
    }.flatten()
  }

  companion object {
    private val LOG = logger<BackendFileBasedSettingsSyncService>()

    private const val KEY_INITIAL_SYNC_COMPLETED_BEFORE = "rdct.settings.file.based.sync.initialSyncCompletedBefore"

    @JvmStatic
    fun getInstance(): BackendFileBasedSettingsSyncService = service()
  }
}
