// Stand-in for the host platform: serves a call with a suspending handler, run in the request's
// lifetime under the client id current when the request came in.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdEndpoint
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

fun <TReq, TRes> RdEndpoint<TReq, TRes>.setSuspendPreserveClientId(
  context: CoroutineContext = EmptyCoroutineContext,
  handler: suspend (Lifetime, TReq) -> TRes,
) = set { lifetime, request ->
  val task = RdTask<TRes>()
  lifetime.coroutineScope.launch(context + ClientId.current.asContextElement()) {
    try {
      task.set(handler(lifetime, request))
    }
    catch (e: CancellationException) {
      task.result.set(RdTaskResult.Cancelled())
    }
    catch (e: Throwable) {
      task.result.set(RdTaskResult.Fault(e))
    }
  }
  task
}
