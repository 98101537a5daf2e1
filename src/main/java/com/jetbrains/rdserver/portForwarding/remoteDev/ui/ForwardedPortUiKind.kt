/*
 * Models the three ways a forwarded port is shown in the UI, each kind carrying localized label
 * prefixes for the forwarded port and its target, plus a read-only flag. A PortConfiguration is
 * classified into a kind by the member extension, and a kind maps back to a PortDirectionType. The
 * two conversions are not inverses, because Exposed maps back to DIRECT.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rdserver.CodeWithMePluginBundle

/**
 * Prefix strings are read from the bundle once, when each object is first initialized.
 */
sealed class ForwardedPortUiKind(
  @NlsSafe val forwardedPortPrefix: String,
  @NlsSafe val forwardedToPrefix: String,
  val isReadOnly: Boolean
) {
  data object Direct : ForwardedPortUiKind(
    forwardedPortPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.remote.label.text"),
    forwardedToPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.local.label.text"),
    isReadOnly = false,
  )

  /**
   * Uses the same labels as Direct with their order swapped: the local text comes first and the
   * remote text second.
   */
  data object Reversed : ForwardedPortUiKind(
    forwardedPortPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.local.label.text"),
    forwardedToPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.remote.label.text"),
    isReadOnly = false,
  )

  /**
   * Exposed ports are read only.
   */
  data object Exposed : ForwardedPortUiKind(
    forwardedPortPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.remote.label.text"),
    forwardedToPrefix = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.exposed.label.text"),
    isReadOnly = true,
  )

  fun toPortDirectionType(): PortDirectionType {
    /**
     * Only Reversed maps to REVERSED; Exposed, labelled remote like Direct, yields DIRECT.
     */
    return if (this is Reversed) PortDirectionType.REVERSED else PortDirectionType.DIRECT
  }

  /**
   * As a member extension, this can only be called with a ForwardedPortUiKind in scope as the
   * dispatch receiver.
   */
  fun PortConfiguration.toForwardedPortUiKind(): ForwardedPortUiKind {
    return when {
      // Checks run in order, so a configuration that is both per-client reversed and exposed
      // becomes Reversed.
      isPerClientReversedForwardedPort() -> Reversed
      isExposedPort()                    -> Exposed
      else                               -> Direct
    }
  }
}
