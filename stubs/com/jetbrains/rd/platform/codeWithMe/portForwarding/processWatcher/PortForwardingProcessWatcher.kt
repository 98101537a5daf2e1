// Stand-in for the host platform's port forwarding: a watcher of the ports a process listens on,
// told to a handler. It only records which process it watches and for how long; the host's
// created watchers are listed in [PortForwardingProcessWatcher.watchers].
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class PortForwardingProcessWatcher private constructor(val pid: Long, val handler: ListeningPortHandler) {
  private var watchLifetime: Lifetime? = null

  val isWatching: Boolean get() = watchLifetime?.isAlive == true

  fun startWatch(lifetime: Lifetime) {
    watchLifetime = lifetime
  }

  companion object {
    val watchers = CopyOnWriteArrayList<PortForwardingProcessWatcher>()

    fun create(pid: Long, handler: ListeningPortHandler): PortForwardingProcessWatcher =
      PortForwardingProcessWatcher(pid, handler).also { watchers.add(it) }
  }
}
