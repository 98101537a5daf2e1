// Stand-in for the host platform: the remote API registry. The host collects each provider's
// APIs from the descriptor's extensions; a caller looks an API up by its descriptor and gets a
// new implementation from the provider's factory.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<RemoteApiProvider>("com.intellij.platform.rpc.backend.remoteApiProvider")

    /** The API registered under [descriptor] by the providers, or null when none registers it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : RemoteApi<Unit>> resolve(descriptor: RemoteApiDescriptor<T>): T? {
      val factories = HashMap<RemoteApiDescriptor<*>, () -> Any>()
      val sink = object : Sink {
        override fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
          factories[descriptor] = implementation
        }
      }
      for (provider in EP_NAME.extensionList) with(provider) { sink.remoteApis() }
      return factories[descriptor]?.invoke() as T?
    }
  }
}
