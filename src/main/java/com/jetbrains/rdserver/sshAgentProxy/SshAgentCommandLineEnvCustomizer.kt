/*
 * Changes the environment of launched command lines through the SSH agent forwarding helper,
 * passing null as its first argument; the command line itself is never consulted.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CommandLineEnvCustomizer
import com.intellij.openapi.diagnostic.Logger

internal class SshAgentCommandLineEnvCustomizer : CommandLineEnvCustomizer {

  companion object {
    private val logger = Logger.getInstance(SshAgentCommandLineEnvCustomizer::class.java)
  }

  override fun customizeEnv(
    commandLine: GeneralCommandLine,
    environment: MutableMap<String, String?>,
  ) {
    customizeSshAuthSockToForwardingSocket(null, environment, logger)
  }
}
