// Stand-in for the host platform: the handler of a started process, holding user data. Given the
// process, it has its pid and input and tells its listeners when the process ends.
package com.intellij.execution.process

import com.intellij.openapi.util.UserDataHolderBase
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

open class ProcessHandler(private val process: Process? = null) : UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  val pid: Long? get() = process?.pid()
  val processInput: OutputStream? get() = process?.outputStream

  init {
    process?.onExit()?.thenAccept { ended -> listeners.forEach { it.processTerminated(ProcessEvent(ended.exitValue())) } }
  }

  /** A listener added once the process has ended is told so at once. */
  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
    if (process?.isAlive == false) listener.processTerminated(ProcessEvent(process.exitValue()))
  }
}
