// Stand-in for the host platform: non-blocking and constrained read actions, which here simply
// run the computation (on the given executor, resolving a promise, for a non-blocking one).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class NonBlockingReadAction<T>(private val task: Callable<T>) {
  fun submit(executor: Executor): Promise<T> {
    val promise = AsyncPromise<T>()
    executor.execute {
      try {
        promise.setResult(runReadAction { task.call() })
      }
      catch (e: Throwable) {
        promise.setError(e)
      }
    }
    return promise
  }
}

object ReadAction {
  @JvmStatic fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

class ReadConstraint private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    fun withDocumentsCommitted(project: Project) = ReadConstraint("withDocumentsCommitted($project)")
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
