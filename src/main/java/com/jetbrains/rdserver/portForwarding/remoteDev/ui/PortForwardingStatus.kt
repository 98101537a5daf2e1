package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/**
 * The forwarding state of a port row: forwarded, waiting (not saved yet, or waiting for the client's socket), or failed.
 */
sealed class PortForwardingStatus {
  data object Success : PortForwardingStatus()

  data object Pending : PortForwardingStatus() {
    val defaultIcon: Icon get() = AllIcons.General.Warning

    fun getMessage(port: ForwardedPort?): String =
      if (port == null) SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.pending")
      else SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.pending.port", port.targetPortNumber.toString())
  }

  data class Error(val reason: String) : PortForwardingStatus()
}

/**
 * A row's status and the icon shown for it; a new row is pending.
 */
class PortForwardingStatusProperty {
  val status = Property<PortForwardingStatus>(PortForwardingStatus.Pending)
  val icon = Property(PortForwardingStatus.Pending.defaultIcon)
}
