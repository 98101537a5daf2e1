/*
 * Builds a ProcessInfo for a macOS process by running external commands: ps for the command line
 * and parent pid, lsof for the executable path. Each helper runs its command with a five-second
 * timeout and returns null when the command exits non-zero or its output lacks the expected line,
 * so any field may be null.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import java.nio.file.Path

object MacOSProcessInfoUtil : ProcessInfoUtil {
  override fun get(pid: Long): ProcessInfo {
    val executable = getExecutable(pid)
    val commandLine = getCommandLine(pid)
    val parentPid = getParentPid(pid)
    return ProcessInfo(pid, commandLine, executable, parentPid)
  }

  private fun getCommandLine(pid: Long): String? {
    val cli = GeneralCommandLine("ps", "-p", pid.toString(), "-o", "command")
    val output = ExecUtil.execAndGetOutput(cli, 5 * 1000)
    if (output.exitCode != 0) return null
    return output.stdout.removePrefix("COMMAND").trim()
  }

  private fun getExecutable(pid: Long): Path? {
    val cli = GeneralCommandLine("lsof", "-p", pid.toString(), "-Fn")
    val output = ExecUtil.execAndGetOutput(cli, 5 * 1000)
    if (output.exitCode != 0) return null
    // Reads the fifth output line, if present, and drops lsof's leading n field marker.
    val executable = output.stdoutLines.getOrNull(4)?.removePrefix("n")
    return executable?.let { Path.of(it) }
  }

  private fun getParentPid(pid: Long): Long? {
    val cli = GeneralCommandLine("ps", "-p", pid.toString(), "-o", "ppid")
    val output = ExecUtil.execAndGetOutput(cli, 5 * 1000)
    if (output.exitCode != 0) return null
    return output.stdoutLines.getOrNull(1)?.trim()?.toLongOrNull()
  }
}
