// Stand-in for the host's protocol library: lifetimes. Terminating a lifetime runs its
// termination actions in reverse order, ends its nested lifetimes and cancels its coroutine scope.
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true
  private var scope: CoroutineScope? = null

  val isAlive: Boolean get() = alive
  val lifetime: Lifetime get() = this

  val coroutineScope: CoroutineScope
    @Synchronized get() = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
      scope = it
      if (!alive) it.cancel()
    }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(this) {
    if (!alive) return false
    actions.add(action)
    true
  }

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(disposable: Disposable) = onTermination { Disposer.dispose(disposable) }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
    return nested
  }

  fun createNested(init: (LifetimeDefinition) -> Unit): LifetimeDefinition = createNested().also(init)

  fun <T : Any> bracketIfAlive(opening: () -> T, terminationAction: (T) -> Unit): T? {
    if (!alive) return null
    val value = opening()
    if (!onTerminationIfAlive { terminationAction(value) }) terminationAction(value)
    return value
  }

  internal fun doTerminate() {
    val toRun: List<() -> Unit>
    val s: CoroutineScope?
    synchronized(this) {
      if (!alive) return
      alive = false
      toRun = actions.reversed()
      actions.clear()
      s = scope
    }
    s?.cancel()
    for (action in toRun) {
      try { action() } catch (t: Throwable) { t.printStackTrace() }
    }
  }

  companion object {
    val Eternal: Lifetime = LifetimeDefinition()
  }
}

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive { terminate() }) terminate()
  }

  /**
   * The flag is ignored in this stub, which tracks no execution running under a lifetime.
   * Termination always goes straight to doTerminate, except for Eternal.
   */
  fun terminate(supportsTerminationUnderExecuting: Boolean = false) {
    if (this !== Lifetime.Eternal) doTerminate()
  }
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  if (!onTerminationIfAlive { Disposer.dispose(disposable) }) Disposer.dispose(disposable)
  return disposable
}

infix fun Lifetime.intersect(other: Lifetime): LifetimeDefinition {
  val result = createNested()
  if (!other.onTerminationIfAlive { result.terminate() }) result.terminate()
  return result
}

/** Gives a new lifetime each time next() is called, ending the previous one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition = LifetimeDefinition().also { it.terminate() }

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() = current.terminate()
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean get() = this.isAlive
