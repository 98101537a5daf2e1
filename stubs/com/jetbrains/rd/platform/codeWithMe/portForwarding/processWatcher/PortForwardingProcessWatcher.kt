// Stand-in for the host platform's port forwarding: a watcher of the ports a process listens on.
// While its watch lasts it polls the process's listening TCP ports with lsof and tells the handler
// of each new one; the host's created watchers are listed in [PortForwardingProcessWatcher.watchers].
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class PortForwardingProcessWatcher private constructor(val pid: Long, val handler: ListeningPortHandler) {
  private var watchLifetime: Lifetime? = null

  val isWatching: Boolean get() = watchLifetime?.isAlive == true

  fun startWatch(lifetime: Lifetime) {
    watchLifetime = lifetime
    lifetime.launch(Dispatchers.IO) {
      val known = HashSet<Int>()
      while (true) {
        listeningPorts().filter(known::add).forEach(handler::portListeningStarted)
        delay(300)
      }
    }
  }

  private fun listeningPorts(): List<Int> =
    ExecUtil.execAndGetOutput(GeneralCommandLine("lsof", "-a", "-nP", "-p", "$pid", "-iTCP", "-sTCP:LISTEN", "-Fn"), 5000)
      .stdoutLines.filter { it.startsWith("n") }.mapNotNull { it.substringAfterLast(':').toIntOrNull() }

  companion object {
    val watchers = CopyOnWriteArrayList<PortForwardingProcessWatcher>()

    fun create(pid: Long, handler: ListeningPortHandler): PortForwardingProcessWatcher =
      PortForwardingProcessWatcher(pid, handler).also { watchers.add(it) }
  }
}
