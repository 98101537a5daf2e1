// Stand-in for the host platform: extension points, whose extensions come from the descriptor
// and are created once, in descriptor order.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  val point: ExtensionPointImpl<T> get() = ExtensionPointImpl.of(name)

  val extensionList: List<T> get() = point.extensionList
  val extensions: List<T> get() = extensionList

  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.firstOrNull { cls.isInstance(it) }?.let(cls::cast)
  /**
   * A predicate that throws counts here as no match and is not logged, while the platform logs the
   * error.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }
  fun forEachExtensionSafe(action: (T) -> Unit) = extensionList.forEach {
    try { action(it) } catch (e: Exception) { Logger.getInstance(ExtensionPointName::class.java).error(e) }
  }
  fun addChangeListener(listener: Runnable, parentDisposable: Disposable?) = point.addChangeListener(listener, parentDisposable)

  override fun toString() = name

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

class ExtensionPointImpl<T : Any> private constructor(val name: String) {
  private val registered = CopyOnWriteArrayList<T>()
  private val listeners = CopyOnWriteArrayList<Runnable>()
  @Volatile private var loaded: List<T>? = null

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() {
      loaded?.let { return it + registered }
      val app = ApplicationManager.getApplication() as ApplicationImpl
      val created = synchronized(this) {
        loaded ?: PluginManagerCore.extensions.filter { it.extensionPoint == name && it.implementation != null }
          .map { app.instantiate(app.loadClass(it.implementation!!)) as T }
          .also { loaded = it }
      }
      return created + registered
    }

  /** Adds an extension for as long as [parentDisposable] lives; change listeners hear it. */
  fun registerExtension(extension: T, parentDisposable: Disposable) {
    registered.add(extension)
    listeners.forEach { it.run() }
    Disposer.register(parentDisposable) {
      registered.remove(extension)
      listeners.forEach { it.run() }
    }
  }

  fun addChangeListener(listener: Runnable, parentDisposable: Disposable?) {
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** Adds a change listener for as long as [coroutineScope] lives. */
  fun addChangeListener(coroutineScope: kotlinx.coroutines.CoroutineScope, listener: Runnable) {
    listeners.add(listener)
    coroutineScope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { listeners.remove(listener) }
  }

  companion object {
    private val points = ConcurrentHashMap<String, ExtensionPointImpl<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(name: String): ExtensionPointImpl<T> = points.getOrPut(name) { ExtensionPointImpl<T>(name) } as ExtensionPointImpl<T>
  }
}
