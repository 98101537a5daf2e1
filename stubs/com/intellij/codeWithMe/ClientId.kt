// Stand-in for the host platform: client ids. The current id is kept per thread and carried into
// coroutines by asContextElement.
package com.intellij.codeWithMe

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

data class ClientId(val value: String) {
  override fun toString() = "ClientId($value)"

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic val localId: ClientId = ClientId("Host")

    @JvmStatic val current: ClientId get() = currentId.get() ?: localId
    @JvmStatic val currentOrNull: ClientId? get() = currentId.get()
    @JvmStatic val isCurrentlyUnderLocalId: Boolean get() = current == localId

    @JvmStatic val ClientId?.isLocal: Boolean get() = this == null || this == localId

    @JvmStatic fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try { return action() } finally { currentId.set(previous) }
    }

    @JvmStatic fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    /** Runs [runnable] later under the client id that is current now. */
    @JvmStatic fun captureClientId(runnable: Runnable): Runnable {
      val id = currentOrNull
      return Runnable { withClientId(id) { runnable.run() } }
    }

    internal fun swap(id: ClientId?): ClientId? = currentId.get().also { currentId.set(id) }
  }
}

private class ClientIdElement(private val clientId: ClientId?) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>
  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)
  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) { ClientId.swap(oldState) }
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdElement(this)
