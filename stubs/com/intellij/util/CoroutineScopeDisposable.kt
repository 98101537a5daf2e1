// Stand-in for the host platform: a disposable disposed when a coroutine scope completes.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable("CoroutineScope.asDisposable")
  coroutineContext[Job]?.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}
