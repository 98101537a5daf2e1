// Stand-in for the host's protocol library: a protocol with its extension models, each created
// once on first request. The client side is not rebuilt: tests drive the model fields directly.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

open class RdExtensible {
  private val extensions = ConcurrentHashMap<Any, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(key: Any, create: () -> T): T = extensions.computeIfAbsent(key) { create() } as T
}

open class IProtocol(val name: String) : RdExtensible() {
  override fun toString() = "Protocol($name)"
}
