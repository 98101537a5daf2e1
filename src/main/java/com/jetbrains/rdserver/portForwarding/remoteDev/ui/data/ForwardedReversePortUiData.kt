/*
 * Supplies the row data for a reverse-forwarded port, where the local port is the target and the
 * remote port is its counterpart. The init block keeps the remote value in step with the local
 * one. Both port getters parse their text through getValidPortNumberOrNull, so text that isn't a
 * valid port gives null. When an existing port is reset, its state is read from the reversed
 * per-client configuration.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui.data

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

class ForwardedReversePortUiData(
  lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null,
) : ForwardedPortUiData(lifetime, forwardedPort) {
  init {
    // Mirrors the local port value into the remote one for as long as the lifetime lives; an invalid
    // local value clears the remote one.
    advisePortValueUpdate(lifetime, localPortValueProperty, remotePortValueProperty)
  }

  override val name = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.type.reversed.name")
  override val targetPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.local.label.text")
  override val counterpartPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.label.text")
  /**
   * A getter rather than a stored value, so it always returns the base class's current remote
   * property.
   */
  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val isReadOnly: Boolean = false
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty

  /**
   * For reverse forwarding, the grid showing the local port URL is the target control, and the
   * remote text box is the counterpart.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  /**
   * Returns null when the local text is blank or not a valid port, so nothing is forwarded.
   */
  override fun getPortToForwardOrNull(): Int? {
    return getValidPortNumberOrNull(localPortValueProperty.value)
  }

  /**
   * The remote text is only the preferred server socket port, and it is null when that text fails
   * validation.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? {
    return getValidPortNumberOrNull(remotePortValueProperty.value)
  }

  override val portTextBoxValidator: (String) -> ValidationCheckResult = ::validatePortTextField

  /**
   * Only a PerClientTcpReversedForwarding configuration is accepted here.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    val configuration = (forwardedPort.configuration as? PortConfiguration.PerClientTcpReversedForwarding)
    if (configuration == null) {
      // Should never happen
      logger.error("Unable to get configuration for reverse forwarded port: $forwardedPort")
      // On a mismatch it returns after logging, so the existing state-dependent data stays as it
      // was.
      return
    }
    updateStateDependentData(configuration.serverSocketPortState)
  }

  companion object {
    private val logger: Logger = thisLogger()
  }
}
