/*
 * Exercises the file-based settings sync and default-settings remote APIs, resolved from
 * RemoteApiProvider on a booted host, against the real options directory. The tests cover how the
 * synced file list is joined from extension providers, and how a relative path is written, read
 * and deleted under the options directory while listeners and the store's reload record observe
 * it. They also cover how paths escaping that directory are refused and logged, backup and
 * initial-sync state, the restore-defaults exit, and which store writes reach the update stream. A
 * shared disposable owns registered extensions and bus connections and is disposed in tearDown
 * before the session lifetime ends.
 */
package com.jetbrains.rdserver.settings

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.configurationStore.defaults.DefaultSettingsHelper
import com.intellij.ide.settings.fileBasedSync.FileBasedSettingsSyncListProvider
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileListener
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileUpdate
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.waitFor
import example.connectClient
import fleet.rpc.remoteApiDescriptor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsSyncTest {
  private val booted = bootHost()
  /**
   * The !! makes construction of every test fail at once if the API is not registered on the
   * booted host.
   */
  private val sync = RemoteApiProvider.resolve(remoteApiDescriptor<FileBasedSettingsSyncApi>())!!
  private val options = PathManager.getOptionsDir()
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    booted.sessionLifetime.terminate()
  }

  /**
   * Wraps a lambda as a list provider, so a test can supply either a fixed list or one that
   * throws.
   */
  private fun provider(list: () -> List<String>) = object : FileBasedSettingsSyncListProvider {
    override fun getSettingsFileList() = list()
  }

  @Test
  fun `the file list joins the providers' lists, skipping a throwing one, and follows extension changes`() = runBlocking {
    val point = FileBasedSettingsSyncListProvider.EP_NAME.point
    // The throwing provider is registered first, so the result shows that its failure does not
    // stop the later provider's list from being joined.
    point.registerExtension(provider { error("broken") }, disposable)
    point.registerExtension(provider { listOf("extra.xml") }, disposable)
    val list = sync.getSettingsFileList()
    assertTrue(list.containsAll(listOf("emmet.xml", "sshConfigs.xml", "ui-datetime.xml", "diff.xml", "extra.xml")), "$list")
    // Disposing removes both extensions, and a fresh call must no longer contain extra.xml, so the
    // list follows the extension change.
    Disposer.dispose(disposable)
    assertFalse("extra.xml" in sync.getSettingsFileList())
  }

  @Test
  fun `a written file is stored, announced and reloaded, read back, and deleted once`() = runBlocking {
    val events = CopyOnWriteArrayList<String>()
    application.messageBus.connect(disposable).subscribe(SettingsFileListener.SETTINGS_FILE_TOPIC, object : SettingsFileListener {
      override fun settingsFileWritten(file: String) { events.add("written $file") }
      override fun settingsFileDeleted(file: String) { events.add("deleted $file") }
    })
    // A file that does not exist reads back as an empty array rather than failing.
    assertArrayEquals(ByteArray(0), sync.readSettingsFile("sub/a.xml"))
    sync.writeSettingsFile("sub/a.xml", "<a/>".toByteArray())
    assertEquals("<a/>", Files.readString(options.resolve("sub/a.xml")))
    assertArrayEquals("<a/>".toByteArray(), sync.readSettingsFile("sub/a.xml"))
    // The store records each reload as a pair of changed and deleted file lists. The write must
    // appear as the written path with no deletions.
    assertTrue(listOf("sub/a.xml") to emptyList<String>() in (application.stateStore as ComponentStoreImpl).reloads)
    sync.deleteSettingsFile("sub/a.xml")
    // The second delete of an already missing file must be harmless, and the event list shows it
    // announces nothing.
    sync.deleteSettingsFile("sub/a.xml")
    assertFalse(Files.exists(options.resolve("sub/a.xml")))
    assertEquals(listOf("written sub/a.xml", "deleted sub/a.xml"), events)
  }

  @Test
  fun `a path outside the options directory is refused and logged`() = runBlocking {
    val logged = CopyOnWriteArrayList<String>()
    // The logger is looked up by the service's class name so the handler sees its messages. The
    // handler is removed in finally so later tests do not keep collecting into this list.
    val log = java.util.logging.Logger.getLogger("com.jetbrains.rdserver.settings.fileBasedSync.BackendFileBasedSettingsSyncService")
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { logged.add(record.message) }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    // resolveSibling places the file next to the options directory, where "../x.xml" resolved
    // against options would land.
    val outside = options.resolveSibling("x.xml")
    try {
      Files.writeString(outside, "kept")
      sync.writeSettingsFile("../x.xml", "new".toByteArray())
      sync.deleteSettingsFile("../x.xml")
      assertArrayEquals(ByteArray(0), sync.readSettingsFile("../x.xml"))
      assertEquals("kept", Files.readString(outside))
      // Each of the three refused calls (write, delete, read) must log one message naming the
      // path.
      assertEquals(3, logged.count { "../x.xml" in it }, "$logged")
    }
    finally {
      log.removeHandler(handler)
      Files.deleteIfExists(outside)
    }
  }

  @Test
  fun `initial sync is unset until completed, and a backup lands on the next backup path`() = runBlocking {
    assertFalse(sync.hasInitialSyncCompletedBefore())
    sync.onInitialSyncCompleted()
    assertTrue(sync.hasInitialSyncCompletedBefore())

    val defaults = RemoteApiProvider.resolve(remoteApiDescriptor<DefaultSettingsApi>())!!
    Files.createDirectories(options)
    Files.writeString(options.resolve("b.xml"), "<b/>")
    val next = defaults.getNextBackupPath()
    // The next backup path must not exist yet. createSettingsBackup returns that same path and
    // copies the files under its options subfolder, after which the next backup path moves on.
    assertFalse(Files.exists(Path.of(next)))
    assertEquals(next, sync.createSettingsBackup())
    assertEquals("<b/>", Files.readString(Path.of(next, "options", "b.xml")))
    assertTrue(defaults.getNextBackupPath() != next)
  }

  @Test
  fun `restoring defaults records the request, then exits with restart`() = runBlocking {
    RemoteApiProvider.resolve(remoteApiDescriptor<DefaultSettingsApi>())!!.initiateRestoringDefaultSettingsAndRestart()
    assertTrue(DefaultSettingsHelper.restoreRequested)
    // The exit request is expected as a triple of three true flags. It is polled because it may
    // arrive after the call returns.
    waitFor { Triple(true, true, true) in (application as ApplicationImpl).exitRequests }
  }

  @Test
  fun `with the key on, the controller's store writes of listed files reach the updates, others do not, in order`() = runBlocking {
    val updates = CopyOnWriteArrayList<String>()
    // UNDISPATCHED makes the collector start collecting before the first store write below, so no
    // update can be lost to a late start.
    val collector = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
      sync.getSettingsFileUpdates().collect { u -> updates.add("${u.javaClass.simpleName} ${u.file} ${(u as? SettingsFileUpdate.Written)?.content?.decodeToString()}") }
    }
    val store = application.stateStore.storageManager
    val key = Registry.get("rdct.settings.enable.file.based.sync")
    val lifetime = LifetimeDefinition()
    try {
      // This write happens while the key is off and no controller is connected, so it must not
      // appear in updates.
      store.write("emmet.xml", "off".toByteArray())
      key.setValue(true)
      connectClient(booted.project, "guest-${System.nanoTime()}", ClientType.GUEST, lifetime)
      // With only a guest connected, this write must also be absent from updates.
      store.write("emmet.xml", "guest".toByteArray())
      connectClient(booted.project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
      // The file is not in the synced list, so it is filtered out even with a controller present.
      store.write("unlisted.xml", "x".toByteArray())
      // the store saves from a background coroutine
      withContext(Dispatchers.Default) {
        repeat(20) {
          store.write("emmet.xml", "on $it".toByteArray())
          store.delete("emmet.xml")
        }
      }
      // Twenty written and deleted pairs give exactly 40 updates. The equality check then also
      // proves their order survived the background writes.
      waitFor { updates.size >= 40 }
      assertEquals((0 until 20).flatMap { listOf("Written emmet.xml on $it", "Deleted emmet.xml null") }, updates)
    }
    finally {
      // The registry key is reset so later tests start with file-based sync off.
      key.setValue(false)
      lifetime.terminate()
      collector.cancel()
    }
  }
}
