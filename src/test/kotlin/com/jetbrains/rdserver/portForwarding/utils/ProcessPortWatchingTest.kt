package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessEvent
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.waitFor
import kotlinx.coroutines.CompletableDeferred
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProcessPortWatchingTest {
  private val booted = bootHost()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `the watcher starts once the process id is known and stops when the process ends`() {
    val pid = CompletableDeferred<Long?>()
    val handler = object : ListeningPortHandler {}
    val listener = PortForwardingProcessListener(booted.sessionLifetime, pid, handler)
    Thread.sleep(100)
    assertTrue(PortForwardingProcessWatcher.watchers.none { it.handler === handler })

    pid.complete(4242L)
    waitFor { PortForwardingProcessWatcher.watchers.any { it.handler === handler && it.isWatching } }
    val watcher = PortForwardingProcessWatcher.watchers.single { it.handler === handler }
    assertEquals(4242L, watcher.pid)

    listener.processTerminated(ProcessEvent())
    assertFalse(watcher.isWatching)
  }

  @Test
  fun `process info is read from ps and lsof, and is null for a process that does not exist`() {
    val me = ProcessHandle.current()
    val info = MacOSProcessInfoUtil.get(me.pid())
    assertEquals(me.parent().get().pid(), info.parentPid)
    assertTrue(info.commandLine!!.contains("java"), info.commandLine)

    assertEquals(ProcessInfo(999_999_999L, null, null, null), MacOSProcessInfoUtil.get(999_999_999L))
  }
}
