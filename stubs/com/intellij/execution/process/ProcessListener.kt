// Stand-in for the host platform: the listener of a process handler's events, and the event.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessEvent(val exitCode: Int = 0, val text: String? = null)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}
