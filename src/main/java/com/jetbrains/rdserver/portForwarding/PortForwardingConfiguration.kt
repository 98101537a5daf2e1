package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.util.registry.Registry

/**
 * Port forwarding settings: whether forwarded ports are persisted per project, and the port
 * numbers that may be forwarded.
 */
object PortForwardingConfiguration {
  val allowPersistingForwardedPorts: Boolean
    get() = Registry.`is`("rdserver.portForwarding.persist.ports", true)

  val validPortsRange: IntRange = 1..65535
}
