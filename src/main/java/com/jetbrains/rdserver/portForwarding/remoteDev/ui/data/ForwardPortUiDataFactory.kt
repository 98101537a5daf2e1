/*
 * Picks the UI data class for a forwarded port from its configuration and maps UI data back to a
 * direction type, so a reverse row built here reports REVERSED and every other row, exposed ones
 * included, reports DIRECT.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val configuration = port.configuration
    // The reverse check runs first, so a configuration that both helpers accept becomes reverse UI
    // data.
    return if (isPerClientReversedForwardedPort(configuration)) {
      ForwardedReversePortUiData(lifetime, port)
    }
    else if (isExposedPort(configuration)) {
      ForwardedExposedPortUiData(lifetime, port)
    }
    else {
      ForwardedDirectPortUiData(lifetime, port)
    }
  }

  fun toPortDirectionType(data: ForwardedPortUiData): PortDirectionType =
    if (data is ForwardedReversePortUiData) PortDirectionType.REVERSED else PortDirectionType.DIRECT
}
