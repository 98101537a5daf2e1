// Stand-in for the host platform: runs a command line and gives its exit code and output.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.util.concurrent.TimeUnit

/**
 * Unlike the platform's version, this one drains stderr and discards it, so the result holds
 * stdout only.
 */
object ExecUtil {
  @JvmStatic fun execAndGetOutput(commandLine: GeneralCommandLine, timeoutInMilliseconds: Int): ProcessOutput {
    val process = commandLine.createProcess()
    process.outputStream.close()
    val errors = Thread { process.errorStream.readAllBytes() }.apply { start() }
    val stdout = process.inputStream.bufferedReader().readText()
    if (!process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
      return ProcessOutput(stdout, -1, timeout = true)
    }
    errors.join()
    return ProcessOutput(stdout, process.exitValue())
  }
}
