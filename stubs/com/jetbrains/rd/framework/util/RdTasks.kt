// Stand-in for the protocol library: a call's pending answer as a future.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

fun <T> RdTask<T>.asCompletableFuture(): CompletableFuture<T> = CompletableFuture<T>().also { future ->
  result.advise(Lifetime.Eternal) {
    when (it) {
      is RdTaskResult.Success -> future.complete(it.value)
      is RdTaskResult.Fault -> future.completeExceptionally(it.error)
      is RdTaskResult.Cancelled -> future.cancel(false)
    }
  }
}
