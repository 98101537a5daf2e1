// Stand-in for the protocol library: a call's pending answer. Its result is an OptProperty that
// keeps the first value or fault it is set to.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.OptProperty

class RdTask<T> {
  val result = object : OptProperty<RdTaskResult<T>>() {
    @Synchronized override fun set(value: RdTaskResult<T>) { if (valueOrNull == null) super.set(value) }
  }

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  companion object {
    fun <T> faulted(error: Throwable): RdTask<T> = RdTask<T>().also { it.result.set(RdTaskResult.Fault(error)) }
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }
  }
}
