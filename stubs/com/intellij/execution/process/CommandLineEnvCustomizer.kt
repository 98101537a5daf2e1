// Stand-in for the host platform: extensions that adjust the environment of each process the
// host launches.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.extensions.ExtensionPointName

interface CommandLineEnvCustomizer {
  fun customizeEnv(commandLine: GeneralCommandLine, environment: MutableMap<String, String?>)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<CommandLineEnvCustomizer>("com.intellij.commandLineEnvCustomizer")
  }
}
