// Stand-in for the host platform: maps and sets that hold their keys or values weakly.
package com.intellij.util.containers

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

object ContainerUtil {
  @JvmStatic fun <K : Any, V : Any> createWeakValueMap(): MutableMap<K, V> = WeakValueMap()

  @JvmStatic fun <K : Any, V : Any> createWeakKeyWeakValueMap(): MutableMap<K, V> = Collections.synchronizedMap(WeakKeyWeakValueMap())

  /** Keys held weakly; values are held as long as their key. */
  @JvmStatic fun <K : Any, V : Any> createWeakKeySoftValueMap(): MutableMap<K, V> = Collections.synchronizedMap(WeakHashMap())

  @JvmStatic fun <T> createWeakSet(): MutableSet<T> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
}

private class WeakValueMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
  private val map = HashMap<K, WeakReference<V>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() {
      map.values.removeIf { it.get() == null }
      // The returned entry set is a fresh copy of the pairs whose values are still alive, so
      // removing from it or setting an entry's value leaves the map unchanged, unlike a
      // java.util.Map entry set, which is a view of the map.
      return map.entries.mapNotNull { e -> e.value.get()?.let { java.util.AbstractMap.SimpleEntry(e.key, it) } }.toMutableSet()
    }

  override fun put(key: K, value: V): V? = map.put(key, WeakReference(value))?.get()
  override fun get(key: K): V? = map[key]?.get()
  override fun remove(key: K): V? = map.remove(key)?.get()
}

private class WeakKeyWeakValueMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
  private val map = WeakHashMap<K, WeakReference<V>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = map.entries.mapNotNull { e -> e.value.get()?.let { java.util.AbstractMap.SimpleEntry(e.key, it) } }.toMutableSet()

  override fun put(key: K, value: V): V? = map.put(key, WeakReference(value))?.get()
  override fun get(key: K): V? = map[key]?.get()
  override fun remove(key: K): V? = map.remove(key)?.get()
}
