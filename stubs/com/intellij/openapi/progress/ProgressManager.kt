// Stand-in for the host platform: the progress manager. No progress indicator is ever cancelled
// here, so checking for cancellation passes.
package com.intellij.openapi.progress

open class ProgressManager {
  companion object {
    @JvmStatic fun checkCanceled() {}
  }
}
