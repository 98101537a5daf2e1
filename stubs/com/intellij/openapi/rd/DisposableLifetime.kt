// Stand-in for the host platform: a lifetime that ends when a disposable is disposed.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = LifetimeDefinition().also { Disposer.register(this) { it.terminate() } }

@JvmName("createLifetimeOf")
fun createLifetime(disposable: Disposable): Lifetime = disposable.createLifetime()
