package com.jetbrains.rdserver.portForwarding.utils

import java.nio.file.Path

/**
 * What is known of a running process; each part is null when it could not be read.
 */
data class ProcessInfo(val pid: Long, val commandLine: String?, val executable: Path?, val parentPid: Long?)

/**
 * Reads a process's [ProcessInfo] on one operating system.
 */
interface ProcessInfoUtil {
  fun get(pid: Long): ProcessInfo
}
