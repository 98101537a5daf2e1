// Stand-in for the host platform: a lifetime that ends when a disposable is disposed.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

@JvmName("createLifetimeOf")
fun createLifetime(disposable: Disposable): Lifetime = disposable.createLifetime()
