/*
 * Boots a host and checks two behaviours. First, a run announced on the execution topic gets a
 * process watcher, and the port its process listens on is forwarded to the session, labelled for
 * the run tool window, until the run terminates. Second, the process info lookup for a pid returns
 * the parent pid, command line and executable, or a ProcessInfo holding only the pid when no such
 * process exists. Each test ends the booted session's lifetime in tearDown.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.wm.ToolWindowId
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.waitFor
import java.awt.EventQueue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProcessPortWatchingTest {
  private val booted = bootHost()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `a run's process is watched while it lives and the ports it listens on are forwarded for the controller until the run ends`() {
    val executor = object : Executor(ToolWindowId.RUN) {}
    val bus = booted.project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
    // run publishes processStarted on the EDT for an environment whose reused content wraps the
    // given handler. It returns that environment so processTerminated can later be sent for the
    // same run.
    fun run(handler: ProcessHandler) = ExecutionEnvironment(executor, booted.project, object : RunConfiguration { override val name = "app" }, null).also {
      it.contentToReuse = RunContentDescriptor(null, handler, null, "app")
      EventQueue.invokeAndWait { bus.processStarted(executor.id, it, handler) }
    }
    // The watcher count is taken before any run, so the later check proves exactly one watcher was
    // added: for the process-backed run, not for the handler without a process.
    val watchers = PortForwardingProcessWatcher.watchers.size
    // This handler wraps no process, so it must not add a watcher.
    run(ProcessHandler())
    val process = GeneralCommandLine("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1").createProcess()
    // The server is started on port 0 with -u, so its first unbuffered stdout line names the port
    // the OS chose. The number is cut out between " port " and the next space.
    val port = process.inputStream.bufferedReader().readLine().substringAfter(" port ").substringBefore(" ").toInt()
    val handler = ProcessHandler(process)
    val env = run(handler)

    val ports = PerClientPortForwardingManager.getInstance(booted.session)
    waitFor { ports.getPorts(port).isNotEmpty() }
    // Exactly one forwarded entry exists for the port, and its only label marks it as coming from
    // the run tool window.
    assertEquals(setOf("runToolWindowPort"), ports.getPorts(port).single().labels)
    val watcher = PortForwardingProcessWatcher.watchers.single { it.pid == process.pid() }
    assertEquals(watchers + 1, PortForwardingProcessWatcher.watchers.size)
    process.destroy()
    // The watcher must see the process exit before processTerminated is sent. The final check then
    // shows the forwarded port is dropped once the run ends.
    waitFor { !watcher.isWatching }
    EventQueue.invokeAndWait { bus.processTerminated(executor.id, env, handler, 0) }
    assertTrue(ports.getPorts(port).isEmpty())
  }

  @Test
  fun `process info is read from ps and lsof, and is null for a process that does not exist`() {
    val me = ProcessHandle.current()
    val info = MacOSProcessInfoUtil.get(me.pid())
    assertEquals(me.parent().get().pid(), info.parentPid)
    assertTrue(info.commandLine!!.contains("java"), info.commandLine)
    assertTrue(info.executable!!.isAbsolute, info.executable.toString())

    // No process is expected with a pid this large, so every field except the pid is null.
    assertEquals(ProcessInfo(999_999_999L, null, null, null), MacOSProcessInfoUtil.get(999_999_999L))
  }
}
