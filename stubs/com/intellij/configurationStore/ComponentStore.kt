// Stand-in for the host platform: the application's settings store. Its storage manager tells
// operation listeners, until their parent is disposed, of each settings file it writes or
// deletes; reloading components is recorded as the file specs asked for.
package com.intellij.configurationStore

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.io.safeOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

interface OperationListener {
  fun onWrite(fileSpec: String, content: ByteArray)
  fun onDelete(fileSpec: String)
}

class StateStorageManager {
  private val listeners = CopyOnWriteArrayList<OperationListener>()

  fun addOperationListener(listener: OperationListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** Writes a settings file of the options directory, as components saving their state do. */
  fun write(fileSpec: String, content: ByteArray) {
    PathManager.getOptionsDir().resolve(fileSpec).safeOutputStream().use { it.write(content) }
    listeners.forEach { it.onWrite(fileSpec, content) }
  }

  fun delete(fileSpec: String) {
    Files.deleteIfExists(PathManager.getOptionsDir().resolve(fileSpec))
    listeners.forEach { it.onDelete(fileSpec) }
  }
}

interface IComponentStore {
  val storageManager: StateStorageManager
}

open class ComponentStoreImpl : IComponentStore {
  override val storageManager = StateStorageManager()
  /** Each reload as (changed file specs, deleted file specs), in order. */
  val reloads = CopyOnWriteArrayList<Pair<List<String>, List<String>>>()
}

suspend fun ComponentStoreImpl.reloadComponents(changedFileSpecs: List<String>, deletedFileSpecs: List<String>) {
  reloads.add(changedFileSpecs to deletedFileSpecs)
}
