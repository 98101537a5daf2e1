/*
 * Ties port-forwarding watching to a process's life: once the pid resolves, a watcher starts on a
 * lifetime nested in the given one, and that lifetime ends when the process terminates. The
 * secondary constructor wraps a known pid in an already-completed deferred.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PortForwardingProcessListener(lifetime: Lifetime, pid: Deferred<Long?>, handler: ListeningPortHandler) : ProcessListener {
  constructor(lifetime: Lifetime, pid: Long, handler: ListeningPortHandler) : this(lifetime, CompletableDeferred(pid), handler)

  /**
   * Terminating this nested lifetime, on process exit or with the outer lifetime, ends the
   * coroutine below and the watcher's lifetime.
   */
  private val processListenerLifetimeDefinition = lifetime.createNested()

  init {
    processListenerLifetimeDefinition.launch {
      val pid = pid.await()
      // A null pid means no watcher is started.
      if (pid != null) {
        val watcher = PortForwardingProcessWatcher.create(pid, handler)
        watcher.startWatch(processListenerLifetimeDefinition)
      }
    }
  }

  override fun startNotified(event: ProcessEvent) = Unit

  override fun processTerminated(event: ProcessEvent) {
    processListenerLifetimeDefinition.terminate()
  }

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = Unit
}
