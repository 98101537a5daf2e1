// Stand-in for the host platform: the application's shared pool of background threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val pool = Executors.newCachedThreadPool { Thread(it, "AppExecutorUtil pooled thread").apply { isDaemon = true } }

  @JvmStatic fun getAppExecutorService(): ExecutorService = pool
}
