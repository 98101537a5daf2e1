// Stand-in for the host platform: a command line that starts a process with the host's
// environment as the environment customizers leave it.
package com.intellij.execution.configurations

import com.intellij.execution.process.CommandLineEnvCustomizer

class GeneralCommandLine(val command: List<String>) {
  constructor(vararg command: String) : this(command.toList())

  fun createProcess(): Process {
    val environment: MutableMap<String, String?> = HashMap(System.getenv())
    CommandLineEnvCustomizer.EP_NAME.extensionList.forEach { it.customizeEnv(this, environment) }
    val builder = ProcessBuilder(command)
    builder.environment().clear()
    environment.forEach { (k, v) -> if (v != null) builder.environment()[k] = v }
    return builder.start()
  }
}
