// Stand-in for the host's protocol library: small collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value] under [key] for the lifetime; fails when the key is taken. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(!containsKey(key)) { "Key $key is already in the map" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}

/** Puts [value] under [key] for the lifetime. */
fun <K, V> MutableMap<K, V>.put(lifetime: Lifetime, key: K, value: V) {
  put(key, value)
  lifetime.onTermination { remove(key) }
}

fun <T> MutableCollection<T>.put(lifetime: Lifetime, value: T) {
  add(value)
  lifetime.onTermination { remove(value) }
}

/** Adds [value] for the lifetime; fails when it is already there. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already in the collection" }
  add(value)
  lifetime.onTermination { remove(value) }
}
