// Stand-in for the host platform: an executor (run, debug, ...) known by its id.
package com.intellij.execution

abstract class Executor(val id: String)
