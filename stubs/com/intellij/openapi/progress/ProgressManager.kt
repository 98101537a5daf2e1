// Stand-in for the host platform: the progress manager, counting modal progresses that run.
package com.intellij.openapi.progress

import java.util.concurrent.atomic.AtomicInteger

class ProgressManager {
  val modalProgresses = AtomicInteger()

  fun hasModalProgressIndicator(): Boolean = modalProgresses.get() > 0

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance() = instance
  }
}
