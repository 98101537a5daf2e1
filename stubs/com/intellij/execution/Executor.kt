// Stand-in for the host platform: an executor (run, debug, ...) known by its id.
package com.intellij.execution

abstract class Executor(val id: String) {
  /** The tool window that shows this executor's runs. */
  open val toolWindowId: String get() = id
}
