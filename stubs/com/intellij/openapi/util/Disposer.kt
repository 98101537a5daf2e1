// Stand-in for the host platform: the Disposer keeps a tree of disposables; disposing a parent
// disposes its children first, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }

  /**
   * A child registered under a parent that is already disposed is disposed at once in this stub,
   * whereas the platform's Disposer.register throws.
   */
  fun register(parent: Disposable, child: Disposable) {
    val parentDisposed = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { ArrayList() }.add(child); false }
    }
    if (parentDisposed) dispose(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty().reversed()
    }
    toDispose.forEach { dispose(it) }
    synchronized(this) { children.values.forEach { it.remove(disposable) } }
    disposable.dispose()
  }
}
