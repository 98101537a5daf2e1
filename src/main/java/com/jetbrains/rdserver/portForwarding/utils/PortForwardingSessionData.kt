/*
 * Holds a port-forwarding session together with its process watcher as one data value.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher

data class PortForwardingSessionData(
  val session: SessionPortForwarding,
  val watcher: PortForwardingProcessWatcher,
)
