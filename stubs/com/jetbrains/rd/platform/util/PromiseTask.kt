// Stand-in for the protocol library: a promise's outcome as a call's task.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import org.jetbrains.concurrency.Promise

fun <T> Promise<T>.toRdTask(): RdTask<T> {
  val task = RdTask<T>()
  onSuccess { task.set(it) }
  onError { task.result.set(RdTaskResult.Fault(it)) }
  return task
}
