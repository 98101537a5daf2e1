/*
 * Backs an editable row for a port forwarded directly, where the remote port is the target and the
 * local port is the counterpart. Values flow from the two text properties inherited from the base
 * class, which the getters expose and parse, and onReset refills state from a direct forwarding
 * configuration.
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

class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null)
  : ForwardedPortUiData(lifetime, forwardedPort) {
  companion object {
    private val logger: Logger = thisLogger()
  }

  /**
   * Kotlin runs init blocks and property initializers in declaration order, so this runs before
   * name, the prefixes and isReadOnly below are assigned.
   */
  init {
    advisePortValueUpdate(lifetime, remotePortValueProperty, localPortValueProperty)
  }

  override val name: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.type.direct.name")
  override val targetPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.label.text")
  override val counterpartPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.local.label.text")
  override var isReadOnly: Boolean = false
    private set

  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    localPortUrl

  /**
   * Both getters yield null when the helper rejects the text in its box.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)

  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)

  override val portTextBoxValidator: (String) -> ValidationCheckResult = ::validatePortTextField

  /**
   * Only a PerClientTcpDirectForwarding configuration updates state; the return skips the error
   * log, and any other configuration only logs and leaves the row as it was.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    val configuration = forwardedPort.configuration
    (configuration as? PortConfiguration.PerClientTcpDirectForwarding)?.let {
      updateStateDependentData(it.serverSocketPortState)
      return
    }
    logger.error("Unable to get configuration for direct forwarded port: $forwardedPort")
  }
}
