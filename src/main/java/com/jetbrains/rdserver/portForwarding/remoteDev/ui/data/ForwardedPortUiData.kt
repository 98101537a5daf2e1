package com.jetbrains.rdserver.portForwarding.remoteDev.ui.data

import com.intellij.icons.AllIcons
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
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingStatus
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingStatusProperty
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.PortForwardingTabUtils
import com.jetbrains.rdserver.unattendedHost.controllerSession

import javax.swing.Icon

import org.jetbrains.annotations.Nls

/**
 * Contains utility functions to interact with [ForwardedPort]
 * and handle various port forwarding inner states.
 * Contains utility functions to build any user interface layer for port forwarding purposes.
 */
abstract class ForwardedPortUiData(
  val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null,
) {

  companion object {
    private val logger = thisLogger()
    private val errorTooltipMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.error")
    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedStateTooltipMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.forwarded")
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK
    private val readOnlyTooltipText = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.readonly")

    private fun isPortNumberValid(
      port: Int,
    ): Boolean {
      // Both ends of validPortsRange are inclusive.
      return PortForwardingConfiguration.validPortsRange.first <= port &&
             port <= PortForwardingConfiguration.validPortsRange.last
    }

    private fun isPortAlreadyForwarded(port: Int): Boolean {
      // Looks only at ports of the current controller session's client.
      return PerClientPortForwardingManager.getInstance(application.controllerSession).ports.any { forwardedPort ->
        forwardedPort.configuration.isForwardedPort && forwardedPort.targetPortNumber == port
      }
    }
  }

  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Port on client side which is used as remote one to work with forwarded port from the client host.
   */
  internal val remotePortValueProperty = Property("")

  /**
   * Port on server socket side which is used to work with forwarded port on the server host.
   */
  @Nls
  internal val localPortValueProperty = Property("")

  /**
   * Displayed presentable name of the forwarded port.
   */
  val nameProperty = Property("")

  /**
   * Each reset ends the write-back of the name and description to the previous port.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  /**
   * Indicates that we should use read only presentation of the forwarded port.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty = Property("")

  /**
   * Indicates whether any validated control of the row has a validation error.
   *
   * False until [asLineInTable] builds the row.
   */
  val hasError: IOptProperty<Boolean> = OptProperty(false)

  val tooltipProperty = Property("")

  init {
    // A new port value re-syncs every property. A null port is skipped by reset, so the properties
    // keep their last values.
    forwardedPortProperty.advise(lifetime) {
      reset()
    }
  }

  abstract val name: String
  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean

  /**
   * Depending on the port type returns appropriate [BeControl] to edit target port.
   *
   * [BeControl] itself contains business logic to validate and use user input.
   *
   * @param localPortUrl contains label with port number as a link
   * OR [BeTextBox] field to put port number to which forwarding should be made.
   *
   * @param remotePortTextBox contains [Property] of target port number as a [String].
   *
   * For example, if remote port `8080` is exposed to `127.0.0.1:80`
   * this target port is meant to be changed `8080`.
   */
  abstract fun getTargetPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox,
  ): BeControl

  /**
   * Depending on the port type returns appropriate [BeControl] to edit counterpart port.
   *
   * [BeControl] itself must contain business logic to validate and use user input.
   *
   * @param localPortUrl contains label with port number as a link
   * OR [BeTextBox] field to put port number to which forwarding should be made.
   *
   * @param remotePortTextBox contains [Property] of target port number as a [String].
   *
   * For example, if remote port `8080` is exposed to `127.0.0.1:80`
   * this counterpart port is meant to be changed `80`.
   */
  abstract fun getCounterpartPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox,
  ): BeControl

  /**
   * @return port number from [targetPortValueProperty] to use in [ForwardedPort]
   */
  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  /**
   * Validates the port typed by the user into the port text boxes.
   */
  abstract val portTextBoxValidator: (String) -> ValidationCheckResult

  /**
   * Details exact port type update e.g. data or UI according to [forwardedPort].
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Sync all [Property]s data according to new value at [forwardedPortProperty].
   */
  fun reset() {
    // Nothing is updated while there is no port. onReset runs last, after the shared properties
    // are already set.
    forwardedPortProperty.value?.let { forwardedPort ->
      updateTargetPortValueProperty(forwardedPort)
      updateNameProperty(forwardedPort)
      updateDescriptionProperty(forwardedPort)
      onReset(forwardedPort)
    }
  }

  /**
   * Transforms forwarded port [ForwardedPort] data to a list of controls
   * forming a line to display in a table.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val statusIcon = icon(lifetime, statusProperty.icon)
      .apply {
        // The status icon's tooltip follows tooltipProperty for as long as the row lives.
        tooltipProperty.flowInto(lifetime, tooltip)
      }

    val namePanel = textBox(nameProperty, lifetime)

    // Only the first letter is capitalised. For example, "TARGET PORT" becomes "Target port".
    val targetPortPrefixLabel = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val counterpartPortPrefixLabel = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrowLabel = richText("\u2192".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)

    val localPortUrlGrid: BeGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox, namePanel)

    val targetPortValuePanel = getTargetPortControl(localPortUrlGrid, remotePortValueTextBox)
    val counterpartPortPanel = getCounterpartPortControl(localPortUrlGrid, remotePortValueTextBox)
    val totalControls = buildList {
      // The row follows the iteration order of columns. A null set yields an empty row, and then
      // only the grid's descendants feed the error state.
      columns?.forEach { column ->
        when (column) {
          PortForwardingBackendControlCenterColumns.STATUS -> add(statusIcon)
          PortForwardingBackendControlCenterColumns.NAME -> add(namePanel)
          PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> add(targetPortPrefixLabel)
          PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> add(targetPortValuePanel)
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> add(counterpartPortPrefixLabel)
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> add(counterpartPortPanel)
          PortForwardingBackendControlCenterColumns.ARROW_TEXT -> add(arrowLabel)
        }
      }
    }

    // Feeds a live fold into hasError (kept the same, so folds made over it earlier follow it). It
    // is true when any validated control in the row, or anywhere inside the local-port grid,
    // reports a validation error. The fold starts from
    // false and ORs each result, so a null result counts as no error.
    PortForwardingTabUtils.fold(
      totalControls.filterIsInstance<BeControlWithValidation>().plus(localPortUrlGrid.descendantsOfType(BeControlWithValidation::class.java))
        .map {
          it.validationResult
        }, lifetime, false) { previous, current ->
      previous || current?.state == ValidationStates.validationError
    }.advise(lifetime) { hasError.set(it) }

    return totalControls
  }

  fun updateStateDependentData(newState: ServerSocketPortState) {
    val portForwardingStatus = when (newState) {
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.Assigned -> {
        // The assigned port replaces the counterpart value, so a socket bound to a different port
        // than the one typed in shows the real one.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    statusProperty.status.set(portForwardingStatus)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    val portLifetime = nameLifetimes.next()
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // Edits in the name box are written back to this port's presentation until the next reset. A
    // missing name is shown as an empty string.
    nameProperty.advise(portLifetime) {
      forwardedPort.presentation.name = it
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    val portLifetime = descriptionLifetimes.next()
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    // Edits to the description are written back to this port's presentation until the next reset.
    // A missing description is shown as an empty string.
    descriptionProperty.advise(portLifetime) {
      forwardedPort.presentation.description = it
    }
  }

  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>,
  ) {
    sourcePortProperty.advise(lifetime) { port ->
      val portNumber = port.toIntOrNull()
      // Input that is not a number or is out of range is passed on as an empty string. For
      // example, "8080" passes through unchanged, while "70000" or "abc" becomes "".
      val correctPortInputToUse = if (portNumber != null && isPortNumberValid(portNumber)) port else ""
      portToUpdateProperty.set(correctPortInputToUse)
    }
  }

  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val portNumber = portString.toIntOrNull()
    logger.debug { "Get port number from property: $portNumber" }

    // Returns null when the text is not an integer or lies outside the valid range; otherwise
    // returns the parsed number.
    return if (portNumber == null) {
      logger.debug { "Unable to cast port number to integer: $portString" }
      null
    } else {
      isPortNumberValid(portNumber).also {
        logger.debug { "Is port <$portString> valid: $it" }
      }.takeIf {
        it
      }?.let {
        logger.debug { "Get port number from text box string: $portNumber" }
        portNumber
      }
    }
  }

  private fun createLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: String,
    remotePortValue: String,
  ): BeLink = link(localPortValue, lifetime, "http://127.0.0.1:$remotePortValue")

  private fun createRemotePortTextBox(
    lifetime: Lifetime,
    portProperty: IProperty<String>,
  ): BeTextBox {
    return textBox(portProperty, lifetime)
      .withValidationRule(
        lifetime,
        portTextBoxValidator,
      )
  }

  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox: BeTextBox,
  ): BeGrid {
    val portUrlGrid = horizontalGrid {  }

    // Every status change first re-syncs the properties from the current port, so the redraw below
    // reads fresh values. The new status then decides which control fills the grid.
    statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(newStatus, remotePortValueTextBox, portUrlGrid)
    }

    // An exposed port always shows its exposure URL, whatever the status. Any other port is
    // redrawn from the current status, so swapping the port also refreshes the grid.
    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort?.configuration?.isExposedPort == true) {
        updateRowAsExposed(remotePortValueTextBox, portUrlGrid)
      } else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, portUrlGrid)
      }
    }

    // Read-only mode disables the remote box, the grid and the name box, and replaces the grid's
    // content with the local link.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, portUrlGrid, nameTextBox)
    }

    return portUrlGrid
  }

  protected fun validatePortTextField(portString: String): ValidationCheckResult {
    // A blank field passes, so an empty box is not flagged as an error.
    portString.takeIf { it.isBlank() }?.apply {
      return ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }

    val portNumber = portString.toIntOrNull()
    if (portNumber != null && isPortNumberValid(portNumber)) {
      // This check runs only after the range check. It counts only forwarded ports with the same
      // target number; exposed ports are not counted.
      if (isPortAlreadyForwarded(portNumber)) {
        return ValidationCheckResult(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.already.forwarded"), null, ValidationStates.validationError)
      }
      return ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }

    return ValidationCheckResult(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.invalid.port"), null, ValidationStates.validationError)
  }

  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
  ) {
    // Error is the default; each branch below sets its own icon and tooltip.
    var icon = errorIcon
    var tooltip = errorTooltipMessage

    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    if (status is PortForwardingStatus.Success) {
      val localPortAddressLink = createLocalUrlLink(lifetime, localPortValue, remotePortValue)

      localPortWithUrlGrid.setElement(localPortAddressLink)

      // Once forwarding succeeds, the remote port can no longer be edited from this row.
      remotePortValueTextBox.enabled.set(false)

      // The port's own presentation icon and tooltip take priority over the default "forwarded"
      // ones.
      forwardedPort?.apply {
        icon = presentation.icon ?: forwardedIcon
        tooltip = presentation.tooltip ?: forwardedStateTooltipMessage
      }
    } else if (status is PortForwardingStatus.Pending) {
      icon = status.defaultIcon
      tooltip = status.getMessage(forwardedPort)

      // While pending, the local port stays editable and is checked by the same validator as the
      // remote box.
      val forwardingUrlTextBox = textBox(localPortValueProperty, lifetime)
        .withValidationRule(
          lifetime,
          portTextBoxValidator,
        )
      localPortWithUrlGrid.setElement(forwardingUrlTextBox)
    } else {
      icon = errorIcon
      tooltip = errorTooltipMessage
      // On error, the grid shows the same message as the tooltip.
      val errorLabel = label(errorTooltipMessage)
      localPortWithUrlGrid.setElement(errorLabel)
    }

    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox,
  ) {
    tooltipProperty.set(readOnlyTooltipText)

    val localPortAddressLink = createLocalUrlLink(lifetime, localPortValueProperty.value, remotePortValueProperty.value)
    localPortWithUrlGrid.setElement(localPortAddressLink)
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(
    forwardPortValueTextBox: BeTextBox,
    forwardToUrlGrid: BeGrid,
  ) {
    // Only a URL exposure configuration carries a URL. For any other configuration, or when there
    // is no port, the row is left unchanged.
    forwardedPortProperty.value?.configuration.let {
      it as? UrlExposureConfigurationImpl ?: return
    }.run {
      // The local value takes the exposed URL, so the link text and its target are the same.
      localPortValueProperty.set(exposedUrl)

      val exposedLink = link(localPortValueProperty.value, lifetime, exposedUrl)
      forwardToUrlGrid.setElement(exposedLink)

      forwardPortValueTextBox.enabled.set(false)
      forwardToUrlGrid.enabled.set(false)
    }
  }
}
