package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

/**
 * A forwarded port as it is persisted; equal infos count as one port.
 */
data class ForwardedPortInfo(
  val hostPort: Int,
  val portType: PortType,
  val name: String,
  val description: String,
  val isReadOnly: Boolean,
  val labels: Set<String> = emptySet(),
)
