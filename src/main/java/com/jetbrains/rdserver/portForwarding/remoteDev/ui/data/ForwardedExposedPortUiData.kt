/*
 * Backs a read-only row for a port whose counterpart is an exposed URL rather than a local port
 * number. It reuses the base class's remote and local text properties, but onReset writes the
 * exposed URL into the local one and marks the row successful, and the text box is checked as a
 * URL instead of a port. The URL check prefixes a scheme, lets the JDK parse the result and turns
 * any failure into a validation error.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui.data

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingStatus

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null)
  : ForwardedPortUiData(lifetime, forwardedPort) {

  companion object {
    private val logger: Logger = thisLogger()
  }

  override val name: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.type.exposed.name")
  override val targetPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.label.text")
  override val counterpartPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.exposed.label.text")
  override val isReadOnly: Boolean

  /**
   * isReadOnly has no initializer, so this block gives it its only value; exposed rows are never
   * editable.
   */
  init {
    isReadOnly = true
  }

  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    localPortUrl

  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)

  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)

  override val portTextBoxValidator: (String) -> ValidationCheckResult = ::validateExposedUrlTextField

  override fun onReset(forwardedPort: ForwardedPort) {
    val configuration = forwardedPort.configuration
    (configuration as? PortConfiguration.UrlExposure)?.let {
      // The local property now holds URL text, so the counterpart shows the URL.
      localPortValueProperty.set(it.exposedUrl)
      // Already exposed: the row waits for nothing, so it is not pending.
      statusProperty.status.set(PortForwardingStatus.Success)
      return
    }
    // Any configuration other than UrlExposure only logs; the row keeps its earlier values and
    // status.
    logger.error("Unable to get configuration for exposed port: $forwardedPort")
  }

  private fun validateExposedUrlTextField(urlString: String): ValidationCheckResult {
    // An empty or whitespace-only box passes, so a row with no URL yet is not flagged.
    if (urlString.isBlank()) {
      return ValidationCheckResult(baseState = ValidationStates.validationPassed)
    }

    val protocol = "http" // At least one, scheme MUST be specified otherwise URL doesn't parse but only throw exceptions

    val forwardingUrl = "$protocol://$urlString"
    val isUrlValid = try {
      URL(forwardingUrl).toURI()
      true
    }
    catch (e: MalformedURLException) {
      false
    }
    catch (e: URISyntaxException) {
      false
    }
    catch (t: Throwable) {
      if (logger.isDebugEnabled) {
        logger.debug("Unexpected error parsing the exposed URL in port forwarding: ${t.message}")
      }
      false
    }

    return if (!isUrlValid) {
      ValidationCheckResult(baseState = ValidationStates.validationError,
                            description = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.invalid.url"))
    }
    else {
      ValidationCheckResult(baseState = ValidationStates.validationPassed)
    }
  }
}
