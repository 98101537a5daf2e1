// Stand-in for the host platform: a disposable that is disposed when a lifetime ends.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.createNestedDisposable as nestedDisposable

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable = nestedDisposable(debugName)
