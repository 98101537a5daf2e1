/*
 * Models one row of the port-forwarding table and keeps its controls in step with a ForwardedPort
 * and the state of its server socket. Assigning forwardedPortProperty runs reset, which lets the
 * subclass react through onReset, copies the port's target number, name and description into the
 * row, and writes later name and description edits back to that port. asLineInTable builds the
 * row's controls in the requested column order and merges their validation results into hasError.
 * updateStateDependentData turns socket state into a status, and each status change replaces the
 * local-port cell with a link, an editable text box or an error label.
 */
package portForwarding.remoteDev.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidation
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingStatus
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingStatusProperty
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingTabUtils
import com.jetbrains.rdserver.unattendedHost.getControllerSession

import javax.swing.Icon

/**
 * Every subscription in the row is bound to lifetime. When forwardedPort is null, reset does
 * nothing until a port is assigned to forwardedPortProperty.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {
  companion object {
    private val logger: Logger = thisLogger()
    /**
     * Only membership in the configured range is checked, so a number above the range's upper
     * bound returns false even though it parses.
     */
    fun isPortNumberValid(port: Int): Boolean {
      return port in PortForwardingConfiguration.getValidPortsRange()
    }

    /**
     * Scans every port of the current controller session's per-client manager, one at a time. A
     * port with the same target number counts only if its configuration is a forwarded one; ports
     * with other configurations never block the number.
     */
    private fun isPortAlreadyForwarded(port: Int): Boolean {
      val session = application.getControllerSession()
      val manager = PerClientPortForwardingManager.getInstance(session)
      for (backendPort in manager.ports) {
        val configuration = backendPort.configuration
        if (configuration.isForwardedPort() && backendPort.targetPortNumber == port) return true
      }
      return false
    }

    /**
     * These messages and icons are resolved once, when the companion object is initialized, and
     * all rows share them.
     */
    private val errorTooltipMessage: String =
      CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.port.state.error")
    private val errorIcon: Icon = AllIcons.General.BalloonError

    private val forwardedStateTooltipMessage: String =
      CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.port.state.forwarded")
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    private val readOnlyTooltipText: String =
      CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.port.state.readonly")
  }

  /**
   * Each new value triggers reset through the listener registered in init.
   */
  val forwardedPortProperty = Property(forwardedPort)

  val statusProperty = PortForwardingStatusProperty()

  /**
   * Both hold the raw text of the ports. An empty string stands for no usable number, as written
   * by advisePortValueUpdate.
   */
  internal val remotePortValueProperty = Property("")
  internal val localPortValueProperty = Property("")
  val nameProperty = Property("")
  /**
   * Once this becomes true, createLocalPortWithUrl replaces the local-port cell with a link and
   * disables the port and name editors.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty = Property("")
  val tooltipProperty = Property("")

  /**
   * Replaced on every asLineInTable call, so it reflects the validation controls of the most
   * recently built row. Before the first call it is false.
   */
  var hasError: IOptPropertyView<Boolean> = OptProperty(false)

  /**
   * Each reset ends the write-back of the name and description to the previous port.
   */
  private val portLifetimes = SequentialLifetimes(lifetime)

  abstract val name: String
  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean
  /**
   * Both builders receive the same local-port grid and remote-port text box, so a subclass decides
   * which of the two columns shows each control.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract val portToForwardOrNull: Int?
  abstract val preferedServerSocketPortNumberOrNull: Int?
  abstract val portTextBoxValidator: (String) -> ValidationCheckResult
  abstract fun onReset(forwardedPort: ForwardedPort)

  init {
    this.forwardedPortProperty.advise(lifetime) {
      reset()
    }
  }

  /**
   * Does nothing while no port is set. portLifetimes.next() ends the previous port's write-back
   * subscriptions before the new values are set, so loading the new port's name or description is
   * never written into the old port's presentation. A null name or description becomes an empty
   * string.
   */
  fun reset() {
    this.forwardedPortProperty.value?.let {
      val portLifetime = portLifetimes.next()
      onReset(it)
      this.targetPortValueProperty.set(it.targetPortNumber.toString())
      this.nameProperty.set(it.presentation.name ?: "")
      // Edits to the row's name and description are written back to this port's presentation
      // until the next reset.
      this.nameProperty.advise(portLifetime) { name ->
        it.presentation.name = name
      }
      this.descriptionProperty.set(it.presentation.description ?: "")
      this.descriptionProperty.advise(portLifetime) { description ->
        it.presentation.description = description
      }
    }
  }

  /**
   * The order of columns sets the order of the returned controls, and a null set yields an empty
   * list. Listing a column twice returns the same control instance twice. The when needs no else
   * branch because it covers every column constant.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val statusIcon = icon(lifetime, this.statusProperty.icon).also {
      this.tooltipProperty.flowInto(lifetime, it.tooltip)
    }
    val nameTextBox = textBox(this.nameProperty, lifetime)
    // Produces a capitalized gray label; for example, the prefix "REMOTE PORT" becomes "Remote
    // port". The counterpart label below is fully lowercased instead.
    val targetPortPrefixLabel =
      richText(
        targetPortPrefix.lowercase()
          .replaceFirstChar { it.titlecaseChar() }
          .toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
      )
        .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortPrefixLabel = richText(
      counterpartPortPrefix.lowercase()
        .toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
    )
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowLabel = richText("→".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
    val remotePortValueTextBox = createRemotePortTextBox(lifetime, this.remotePortValueProperty)
    val localPortUrlGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox, nameTextBox)
    val targetPortControl = getTargetPortControl(localPortUrlGrid, remotePortValueTextBox)
    val counterpartPortControl = getCounterpartPortControl(localPortUrlGrid, remotePortValueTextBox)
    val controls = columns?.map {
      when (it) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusIcon
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixLabel
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowLabel
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixLabel
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
      }
    }.orEmpty()
    // Validation is collected from the column controls and from whatever validating controls are
    // inside the local-port grid at this moment. Anything that setElement places in the grid later
    // is not included.
    val controlsWithValidation = controls.filterIsInstance<BeControlWithValidation>().toMutableList()
    localPortUrlGrid.descendantsOfType(BeControlWithValidation::class.java).forEach { controlsWithValidation += it }
    with(PortForwardingTabUtils) {
      // A result counts as an error only when its state is validationError. A null result counts
      // as no error, so hasError is true when at least one control fails.
      this@ForwardedPortUiData.hasError = controlsWithValidation
        .map {
          it.validationResult
        }.fold(lifetime, false) { a, b ->
          a || b?.state == ValidationStates.validationError
        }
    }
    return controls

  }

  /**
   * For an Assigned state with port 8080, the counterpart text becomes "8080" before the status
   * turns to Success. Listeners that react to the status therefore already see the assigned
   * number.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    this.statusProperty.status.set(
      when (newState) {
        is ServerSocketPortState.Assigned -> {
          this.counterpartPortValueProperty.set(newState.port.toString())
          PortForwardingStatus.Success
        }

        is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
        is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
      }
    )
  }

  /**
   * Copies the source text into the target property only when it parses to a port in the valid
   * range. Otherwise the target is cleared; for example, "80a" gives "".
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>
  ) {
    sourcePortProperty.advise(lifetime) { targetPort ->
      val portNumber = targetPort.toIntOrNull()
      portToUpdateProperty.set(
        if (portNumber != null && isPortNumberValid(portNumber)) {
          targetPort
        }
        else {
          ""
        }
      )
    }
  }

  /**
   * Returns a number only when the text parses and lies in the valid range, and returns null
   * otherwise. The debug messages are built lazily, so they cost nothing when debug logging is
   * off.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull()
    logger.debug { "Get port number from property: $port" }
    if (port == null) {
      logger.debug { "Unable to cast port number to integer: $portString" }
      return null
    }
    val isPortValid = isPortNumberValid(port)
    logger.debug { "Is port <$portString> valid: $isPortValid" }
    if (!isPortValid) {
      return null
    }
    logger.debug { "Get port number from text box string: $port" }
    return port
  }

  private fun createLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    val targetUrl = "http://127.0.0.1:$remotePortValue"
    return link(localPortValue, lifetime, targetUrl)
  }

  private fun createRemotePortTextBox(
    lifetime: Lifetime,
    portProperty: IProperty<String>,
  ): BeTextBox {
    val validator = portTextBoxValidator
    return textBox(portProperty, lifetime).withValidationRule(lifetime, validator)
  }

  /**
   * The grid starts empty. Three listeners replace its content: status changes, port changes (an
   * exposed port takes the exposed-URL path), and the read-only flag becoming true. Whichever
   * fires last decides what the cell shows.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox: BeTextBox,
  ): BeGrid {
    val localPortWithUrlGrid = horizontalGrid {}

    this.statusProperty.status.advise(lifetime) { status ->
      updatePortStatus(status, remotePortValueTextBox, localPortWithUrlGrid)
    }

    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && forwardedPort.configuration.isExposedPort()) {
        updateRowAsExposed(remotePortValueTextBox, localPortWithUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }

    this.isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }

    return localPortWithUrlGrid
  }

  /**
   * A blank field passes, so an empty row is not flagged. Text that does not parse or lies outside
   * the range fails as an invalid port. A valid number that another forwarded port already targets
   * fails as already forwarded.
   */
  fun validatePortTextField(portString: String): ValidationCheckResult {
    if (portString.isBlank()) {
      return ValidationCheckResult(state = ValidationStates.validationPassed)
    }
    val port = portString.toIntOrNull()
    if (port == null || !isPortNumberValid(port)) {
      return ValidationCheckResult(
        message = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.invalid.port"),
        state = ValidationStates.validationError
      )
    }
    if (isPortAlreadyForwarded(port)) {
      return ValidationCheckResult(
        message = CodeWithMePluginBundle.message("backend.control.center.port.forwarding.tab.already.forwarded"),
        state = ValidationStates.validationError
      )
    }
    return ValidationCheckResult(state = ValidationStates.validationPassed)
  }

  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
  ) {
    // Starts from the error icon and tooltip, and each branch below overrides them. The tooltip
    // and icon are published only after the cell content has been replaced.
    var icon = errorIcon
    var tooltip = errorTooltipMessage
    val forwardedPort = this.forwardedPortProperty.value
    val localPortValue = this.localPortValueProperty.value
    val remotePortValue = this.remotePortValueProperty.value
    when (status) {
      is PortForwardingStatus.Success -> {
        val localPortAddressLink = createLocalUrlLink(lifetime, localPortValue, remotePortValue)
        localPortWithUrlGrid.setElement(localPortAddressLink)
        remotePortValueTextBox.enabled.set(false)
        // Without a port, Success keeps the error icon and tooltip set above.
        if (forwardedPort != null) {
          // Prefer the port's own icon and tooltip when it provides them
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
      }
      is PortForwardingStatus.Pending -> {
        // The pending icon and message come from the status itself, and the message may depend on
        // the current port. The local-port cell becomes an editable, validated text box.
        icon = status.getDefaultIcon()
        tooltip = status.getMessage(forwardedPort)
        val validator = portTextBoxValidator
        val forwardingUrlTextBox = textBox(this.localPortValueProperty, lifetime).withValidationRule(lifetime, validator)
        localPortWithUrlGrid.setElement(forwardingUrlTextBox)
      }
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = errorTooltipMessage
        val errorLabel = label(errorTooltipMessage)
        localPortWithUrlGrid.setElement(errorLabel)
      }
    }
    this.tooltipProperty.set(tooltip)
    this.statusProperty.icon.set(icon)
  }

  /**
   * Replaces the tooltip with the read-only text and shows the local-port link. It then disables
   * the remote-port box, the grid and the name box, so none of them can be edited.
   */
  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox
  ) {
    tooltipProperty.set(readOnlyTooltipText)
    val localPortValue = this.localPortValueProperty.value
    val remotePortValue = this.remotePortValueProperty.value
    val localPortAddressLink = createLocalUrlLink(lifetime, localPortValue, remotePortValue)
    localPortWithUrlGrid.setElement(localPortAddressLink)
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  /**
   * Leaves the row unchanged unless the port's configuration is a UrlExposureConfigurationImpl.
   * The local-port text is overwritten with the exposed URL, so the link shows the URL and opens
   * it. The status icon and tooltip are not touched here.
   */
  private fun updateRowAsExposed(
    forwardPortValueTextBox: BeTextBox,
    forwardToUrlGrid: BeGrid
  ) {
    val forwardedPort = forwardedPortProperty.value
    val exposedConfiguration = forwardedPort?.configuration as? UrlExposureConfigurationImpl ?: return
    localPortValueProperty.set(exposedConfiguration.exposedUrl)
    val forwardToValue = localPortValueProperty.value
    val forwardToLink = link(forwardToValue, lifetime, exposedConfiguration.exposedUrl)
    forwardToUrlGrid.setElement(forwardToLink)
    forwardPortValueTextBox.enabled.set(false)
    forwardToUrlGrid.enabled.set(false)
  }
}
