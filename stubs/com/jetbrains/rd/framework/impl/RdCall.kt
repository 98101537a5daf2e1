// Stand-in for the protocol library: a call whose handler the other side sets; sync waits for
// the answer and fails when none comes within the timeouts.
package com.jetbrains.rd.framework.impl

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class RpcTimeouts(warnAwaitTime: Long, val errorAwaitTime: Long)

class RdCall<TReq, TRes> {
  @Volatile private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) { this.handler = handler }

  fun sync(request: TReq, timeouts: RpcTimeouts): TRes {
    val answer = CompletableFuture<TRes>()
    handler?.let { h -> CompletableFuture.runAsync { runCatching { h(request) }.fold(answer::complete, answer::completeExceptionally) } }
    try {
      return answer.get(timeouts.errorAwaitTime, TimeUnit.MILLISECONDS)
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  @Volatile private var taskHandler: ((com.jetbrains.rd.util.lifetime.Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (com.jetbrains.rd.util.lifetime.Lifetime, TReq) -> RdTask<TRes>) { taskHandler = handler }

  /** Asks the other side; the task stays unanswered while no handler is set. */
  fun start(request: TReq): RdTask<TRes> =
    taskHandler?.invoke(com.jetbrains.rd.util.lifetime.Lifetime.Eternal, request) ?: handler?.let { RdTask.fromResult(it(request)) } ?: RdTask()
}
