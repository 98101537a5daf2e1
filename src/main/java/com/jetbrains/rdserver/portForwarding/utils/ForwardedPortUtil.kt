package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

object ForwardedPortUtil {
  /**
   * A TCP port that the IDE forwarded for itself (e.g. the built-in server), not one the user asked for.
   */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = (port.configuration as? PortConfiguration.TcpForwarding)?.type == PortType.NON_USER_TCP
}
