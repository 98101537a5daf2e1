// Stand-in for the host platform: promises that are resolved or rejected once and call their
// handlers then (or at once, when already done).
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

interface Promise<T> {
  fun <R> then(transform: (T) -> R): Promise<R>
  fun onSuccess(handler: (T) -> Unit): Promise<T>
  fun onError(handler: (Throwable) -> Unit): Promise<T>
}

class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(value: T) { future.complete(value) }
  fun setError(error: Throwable) { future.completeExceptionally(error) }

  override fun <R> then(transform: (T) -> R): Promise<R> {
    val result = AsyncPromise<R>()
    future.whenComplete { value, error ->
      if (error != null) result.setError(error.cause ?: error)
      else try { result.setResult(transform(value)) } catch (e: Throwable) { result.setError(e) }
    }
    return result
  }

  override fun onSuccess(handler: (T) -> Unit): Promise<T> = also { future.thenAccept(handler) }
  override fun onError(handler: (Throwable) -> Unit): Promise<T> = also { future.exceptionally { handler(it.cause ?: it); null } }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }

fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().also { it.setError(error) }
