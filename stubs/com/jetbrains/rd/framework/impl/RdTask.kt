// Stand-in for the protocol library: a call's pending answer. Its result is an OptProperty that
// is set once, with a value or a fault.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.OptProperty

class RdTask<T> {
  val result = OptProperty<RdTaskResult<T>>()

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  companion object {
    fun <T> faulted(error: Throwable): RdTask<T> = RdTask<T>().also { it.result.set(RdTaskResult.Fault(error)) }
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }
  }
}
