// Stand-in for the host platform: lifetimes that end when a disposable is disposed.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val lifetime = LifetimeDefinition()
  Disposer.register(this) { lifetime.terminate() }
  return lifetime
}

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime()
