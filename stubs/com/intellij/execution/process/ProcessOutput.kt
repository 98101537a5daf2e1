// Stand-in for the host platform: the output and exit code of a finished process.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val exitCode: Int, val timeout: Boolean = false) {
  val stdoutLines: List<String> get() = stdout.lines().dropLastWhile { it.isEmpty() }
}
