// Stand-in for the protocol library: the outcome of a call (a value, a fault or a cancellation).
package com.jetbrains.rd.framework

sealed class RdTaskResult<out T> {
  class Success<T>(val value: T) : RdTaskResult<T>()
  class Cancelled<T> : RdTaskResult<T>()
  class Fault<T>(val error: Throwable) : RdTaskResult<T>()
}
