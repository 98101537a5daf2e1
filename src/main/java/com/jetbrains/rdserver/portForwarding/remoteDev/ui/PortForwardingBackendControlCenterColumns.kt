package com.jetbrains.rdserver.portForwarding.remoteDev.ui

/**
 * The columns of the Ports tab's table, in the order of its headers.
 */
enum class PortForwardingBackendControlCenterColumns {
  STATUS,
  TARGET_PORT_PREFIX_TEXT,
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
  NAME,
}
