// Stand-in for the protocol library: a call that this side serves. The other side starts it with a
// request and gets the task that the handler answers (a fault when the handler throws or is unset).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

/** A call served on this side: the handler gets the request's lifetime and answers with a task. */
class RdEndpoint<TReq, TRes> {
  @Volatile var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null
    private set

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) { this.handler = handler }

  /** Starts the call as the other side does; with no handler set the task faults. */
  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> =
    handler?.let { h -> try { h(lifetime, request) } catch (e: Exception) { RdTask.faulted(e) } }
    ?: RdTask.faulted(IllegalStateException("No handler set"))

  fun start(request: TReq): RdTask<TRes> = start(Lifetime.Eternal, request)
}
