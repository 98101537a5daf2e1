// Stand-in for the host platform: promises, resolved once with a result or an error.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Completes a CompletableFuture once with a result or an error. This stub's Promise has only these
 * five calls, while the platform's Promise also offers others, such as onProcessed.
 */
interface Promise<T> {
  fun <R> then(done: (T) -> R): Promise<R>
  fun onSuccess(handler: (T) -> Unit): Promise<T>
  fun onError(handler: (Throwable) -> Unit): Promise<T>
  fun isSucceeded(): Boolean
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

open class AsyncPromise<T> internal constructor(private val future: CompletableFuture<T>) : Promise<T> {
  constructor() : this(CompletableFuture())

  fun setResult(result: T) { future.complete(result) }
  fun setError(error: Throwable) { future.completeExceptionally(error) }

  override fun <R> then(done: (T) -> R): Promise<R> = AsyncPromise(future.thenApply(done))
  override fun onSuccess(handler: (T) -> Unit): Promise<T> = also { future.thenAccept(handler) }
  override fun onError(handler: (Throwable) -> Unit): Promise<T> = also { future.exceptionally { handler(it.cause ?: it); null } }
  override fun isSucceeded(): Boolean = future.isDone && !future.isCompletedExceptionally
  override fun blockingGet(timeout: Int, unit: TimeUnit): T? =
    try { future.get(timeout.toLong(), unit) } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
}

object Promises {
  @JvmStatic fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().also { it.setResult(result) }
}
