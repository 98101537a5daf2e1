package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentProxy

private const val SSH_AUTH_SOCK = "SSH_AUTH_SOCK"

/**
 * Points SSH_AUTH_SOCK at the host agent proxy's forwarding socket, so the process reaches the
 * client's agent. Without a forwarding socket the environment is left alone.
 */
internal fun customizeSshAuthSockToForwardingSocket(project: Project?, environment: MutableMap<String, String?>, logger: Logger) {
  val socket = SshAgentProxy.getInstance().forwardingSocket ?: return
  logger.debug("$SSH_AUTH_SOCK is set to the agent forwarding socket $socket (was ${environment[SSH_AUTH_SOCK]})")
  environment[SSH_AUTH_SOCK] = socket.toString()
}
