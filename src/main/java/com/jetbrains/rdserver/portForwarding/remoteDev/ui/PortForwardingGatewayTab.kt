/*
 * Builds the port forwarding tab of the backend control center: a table of the controller
 * session's forwarded ports, an Add drop-down, a Remove button, and Cancel and Save buttons.
 * getControl loads the existing ports into a fresh PortForwardingTabState, subscribes a
 * PortForwardingTabStateUpdater to PerClientPortListener, and recomputes the state's hasPorts,
 * hasUnsavedChanges and hasNoInputErrors flags on every change to the port list. Rows added
 * through Add stay Pending until save asks the per-client manager to forward them, while Remove
 * goes to the manager at once. The Cancel and Save buttons take their enabled state from those
 * flags, so that state is shared by all parts of one control.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.BeTableAction
import com.jetbrains.rd.ui.bedsl.dsl.ListNodeProperties
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.init
import com.jetbrains.rd.ui.bedsl.dsl.singleSelectionTableWithToolbar
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.util.ColumnDefinition
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.ui.bedsl.util.TreeSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.portForwarding.PerProjectPortForwardingPersistentManager
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider

import kotlinx.coroutines.Dispatchers

import org.jetbrains.annotations.ApiStatus

/**
 * Backend Control Center tab for managing forwarded ports.
 *
 * - Lists the forwarded ports of the controller session (non-user TCP ports are skipped).
 * - Adds direct or reverse forwarding and removes forwarded ports.
 * - New ports are forwarded on Save; Cancel drops pending ports and resets the edited ones.
 */
@ApiStatus.Internal
class PortForwardingGatewayTab : GatewayControlCenterTabProvider {
  val id: String = "PortForwardingGatewayTab"
  override val title: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.title")

  /**
   * The tab is offered only while port forwarding is enabled globally; the project argument is not
   * consulted.
   */
  override fun isAvailable(project: Project): Boolean {
    return GlobalPortForwardingManager.getInstance().isPortForwardingEnabled
  }

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // Each change of the port list calls next(), which ends the previous error subscription, so
    // only the rows currently in the list feed hasNoInputErrors.
    val errorsLifetime = SequentialLifetimes(lifetime)
    val initialForwardedPorts = getInitialPorts(lifetime)
    val state = PortForwardingTabState()
    // Existing ports are loaded before the listener is subscribed; changes reported after that
    // reach the state through PortForwardingTabStateUpdater.
    state.addForwardedPorts(initialForwardedPorts)
    subscribeOnPortChanges(lifetime, state)
    state.allForwardedPorts.advise(lifetime) { _ ->
      val updatedErrorLifetime = errorsLifetime.next()
      state.hasPorts.set(state.allForwardedPorts.isNotEmpty())
      // True as soon as any row is Pending. For example, two forwarded rows plus one newly added
      // row give true, and the two forwarded rows alone give false.
      state.hasUnsavedChanges.set(state.allForwardedPorts.any { it.statusProperty.status.value is PortForwardingStatus.Pending })
      // Folds each row's hasError into one flag, starting from hasUnsavedChanges. The lambda keeps
      // true only while no row reports an error, and a null hasError counts as no error. So one
      // pending row with hasError true gives false, and no unsaved rows gives false.
      PortForwardingTabUtils
        .fold(state.allForwardedPorts.map { it.hasError }, updatedErrorLifetime, state.hasUnsavedChanges.valueOrNull ?: false) { acc, value ->
          acc && !(value ?: false)
        }
        .flowInto(updatedErrorLifetime, state.hasNoInputErrors)
    }


    // The table row uses Fill so it takes the spare height, and the Cancel and Save buttons stay
    // in a fitted row below it.
    return verticalGrid {
      row(BeSizingType.Fill) {
        createPortForwardingToolbar(lifetime, project, state)
      }
      row {
        createActionButtons(lifetime, state)
      }
    }.withMargin(10, 0, 10, 5)
  }

  private fun createPortForwardingToolbar(parentLifetime: Lifetime,
                                          project: Project,
                                          state: PortForwardingTabState): BeControl {
    //create table and analyze for extensions columns
    val columns = initTableColumns()
    // The root node is hidden and headers are shown; the emptyOverride text replaces the table
    // body when there are no rows.
    val treeConfiguration = TreeConfiguration.columnDefinitions(
      columns,
      TreeSettings(
        showRoot = false,
        showHeaders = true,
        emptyOverride = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.empty")
      ))

    // Extension columns are read once per control and passed to every row's asLineInTable, so each
    // line renders the same extra cells after the built-in columns.
    val columnsFromExtensions = PortForwardingTabUtils.readColumnsFromExtension()
    val tableWithToolbar = singleSelectionTableWithToolbar(
      selectedItemProperty = state.selectedPort,
      allItems = state.allForwardedPorts,
      lifetime = parentLifetime,
      configuration = treeConfiguration
    ) { lifetime: Lifetime, forwardedUiPortData: ForwardedPortUiData, _: ListNodeProperties ->
      // Create UI for the port
      forwardedUiPortData.asLineInTable(lifetime, columnsFromExtensions)
    }

    val addForwardingActionButtons = createAddForwardingActionButtons(parentLifetime, project, state)
    tableWithToolbar.init {
      //add buttons
      addItem(addForwardingActionButtons)
      // The callback receives the index of the selected row. removeForwardedPortAt returns the
      // removed row or null. Only a row that was already forwarded (non-null
      // forwardedPortProperty) is also removed from the per-client manager; a Pending row simply
      // leaves the table.
      buttonWithAction(BeTableAction.REMOVE, { index: Int ->
        //Create button with action to remove port from the table
        val forwardedPort = state
          .removeForwardedPortAt(index)?.forwardedPortProperty?.value
        if (forwardedPort != null) {
          PerClientPortForwardingManager.getInstance(application.getControllerSession())
            .removePort(forwardedPort)
          //Also remove it from the ports saved for the focused project
          val focusedProject = tryGuessFocusedProject()
          focusedProject?.let {
            PerProjectPortForwardingPersistentManager.getInstance(focusedProject).removeProjectPort(forwardedPort)
          }
        }
      })
    }

    //combine table (without actions) and buttons with actions with the toolbar
    return tableWithToolbar
  }

  private fun createAddForwardingActionButtons(parentLifetime: Lifetime,
                                               project: Project,
                                               state: PortForwardingTabState): BeBackendIdeAction {
    //Create Add Forwarding with options to add direct and reverse forwarding actions
    val actionGroup = DefaultActionGroup(SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.action.group.name"), "",
                                         AllIcons.General.Add)
    // As a popup group, the direct and reverse actions appear as a drop-down under one Add button
    // instead of as separate toolbar items.
    actionGroup.templatePresentation.isPopupGroup = true
    val actionDirectForwardText = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.forwarding.direct.text")
    ActionDirectForward(state, parentLifetime, actionDirectForwardText).let {
      actionGroup.add(it)
    }
    val actionReverseForwardText = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.add.forwarding.reverse.text")
    ActionReverseForward(parentLifetime, state, actionReverseForwardText).let {
      actionGroup.add(it)
    }

    // The group is registered with the backend actions host of the current session's app session
    // so the frontend can show and invoke it. If no host is available, the metadata is null and
    // the target name falls back to an empty string.
    val session = ClientSessionsUtil.getCurrentSession(project).appSession
    val frontendMetadata = BackendActionsRegistrationHost.getInstance(session)?.createModel(actionGroup, true)
    val targetName = ActionProvider.getId(actionGroup, session)
    return BeBackendIdeAction(frontendMetadata, targetName ?: "")
  }

  private fun createActionButtons(parentLifetime: Lifetime, state: PortForwardingTabState): BeGrid {
    val cancelButton = predefinedBehaviorButton(
      text = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.cancel"),
      behavior = BeCommonBehavior.DIALOG_CANCEL_BUTTON,
      lifetime = parentLifetime,
      action = {
        cancel(state)
      }
    ).apply {
      // Cancel is enabled only while at least one row is Pending.
      state.hasUnsavedChanges.flowInto(parentLifetime, this.enabled)
    }
    val applyButton = predefinedBehaviorButton(
      text = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.save"),
      behavior = BeCommonBehavior.DIALOG_ACCEPT_BUTTON,
      lifetime = parentLifetime,
      action = {
        parentLifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          save(state)
        }
      }
    ).apply {
      // Save is enabled only while there are unsaved rows and none reports an input error, as
      // computed in getControl.
      state.hasNoInputErrors.flowInto(parentLifetime, this.enabled)
    }
    return horizontalGrid {
      column {
        cancelButton
      }
      column {
        applyButton
      }
    }
  }

  private suspend fun save(state: PortForwardingTabState) {

    LOG.debug { "Forwarding Port Tab. Start saving all ports from Ports tab in Backend Control Center" }
    val forwardingManager = PerClientPortForwardingManager.getInstance(application.getControllerSession())
    // saving stays true for the whole loop and is reset after it.
    state.saving = true
    // Iterates over a copy because a failed forward removes its row from allForwardedPorts during
    // the loop.
    val portsToProcess = state.allForwardedPorts.toTypedArray()
    for (forwardPortData in portsToProcess) {
      val portNumber = forwardPortData.getPortToForwardOrNull()
      LOG.debug {
        "Forwarding Port Tab. Processing port: ${portNumber}, kind: ${forwardPortData.name}"
      }
      // A row without a host port is skipped and left as it is. It stays Pending and in the table.
      if (portNumber == null) {
        LOG.info("Unable to continue with forwarding. Host port is not defined for: <${forwardPortData.nameProperty.value}>. Ignore.")
        continue
      }

      // A null forwarded port means the row was added in this tab and has not been forwarded yet.
      if (forwardPortData.forwardedPortProperty.value == null) {
        //New port to forward
        val serverPort = forwardPortData.getPreferedServerSocketPortNumberOrNull() ?: portNumber
        val forwardResult = forwardingManager.tryForwardPort(
          portNumber,
          PortType.TCP,
          ForwardPortUiDataFactory.toPortDirectionType(forwardPortData),
          emptySet(),
          ServerSocketPortAttributes(
            localPortNumber = serverPort,
            pickingStrategy = ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY
          )
        ) {
          name = forwardPortData.nameProperty.value
          description = forwardPortData.descriptionProperty.value
        }


        // On Error the pending row is dropped from the table. On Success the port is persisted for
        // the guessed focused project, bound to the row, and the row is reset.
        when (forwardResult) {
          is PortForwardingResult.Error -> {
            state.removeForwardedPort(forwardPortData)
          }
          is PortForwardingResult.Success -> {
            val focusedProject = tryGuessFocusedProject()
            focusedProject?.let {
              PerProjectPortForwardingPersistentManager.getInstance(focusedProject).savePortPerProject(forwardResult.port)
            }
            forwardPortData.forwardedPortProperty.set(forwardResult.port)
            forwardPortData.reset()
          }
        }
      }
      else {
        //Already forwarded port, check prev value
        val serverPort = forwardPortData.getPreferedServerSocketPortNumberOrNull()
        // Among all ports registered on this number, only the first per-client direct forwarding
        // is considered.
        val forwardedPort = forwardingManager.getPorts(portNumber).firstOrNull { port ->
          val portConfiguration = port.configuration
          return@firstOrNull portConfiguration.isPerClientDirectForwardedPort()
        }
        forwardedPort?.let { forwardPort ->
          val serverPortAssignment = (forwardPort.configuration as? PortConfiguration.PerClientTcpDirectForwarding)?.serverSocketPortState
          if (serverPortAssignment is ServerSocketPortState.Assigned) {
            val assignedPort = serverPortAssignment.port
            if (serverPort == null || assignedPort != serverPort) {
              // a changed server port of an already forwarded port is not applied
            }
          }
        }
      }
    }
    state.saving = false
    // Cleared after every row is processed, including rows skipped for lacking a host port; Save
    // follows it.
    state.hasUnsavedChanges.set(false)
    // Save stays disabled after saving until the next change to the port list recomputes this flag
    // in getControl.
    state.hasNoInputErrors.set(false)
  }

  /**
   * Pending rows are removed from every list in allListsForForwardedPorts first. Only the rows
   * that remain, which are already forwarded, are then reset to their stored values.
   */
  private fun cancel(state: PortForwardingTabState) {
    state.allListsForForwardedPorts.forEach { forwardedPorts ->
      forwardedPorts.removeIf {
        //drop ports that were added but not saved yet
        it.statusProperty.status.value is PortForwardingStatus.Pending
      }
    }
    state.allForwardedPorts.forEach { it.reset() }
  }

  private fun subscribeOnPortChanges(lifetime: Lifetime, state: PortForwardingTabState) {
    // The connection is disposed together with the tab's lifetime, so the updater stops receiving
    // PerClientPortListener events once the tab closes.
    application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(PerClientPortListener.TOPIC,
      PortForwardingTabStateUpdater(lifetime, state))
  }

  /**
   * Each port the controller session's manager already holds, minus non-user TCP ports, becomes
   * one table row bound to the tab's lifetime.
   */
  private fun getInitialPorts(parentLifetime: Lifetime): List<ForwardedPortUiData> = PerClientPortForwardingManager.getInstance(application.getControllerSession())
    .ports
    // skip non-user TCP ports
    .filter { !ForwardedPortUtil.isNonUserTcpPort(it) }
    .map {
      ForwardPortUiDataFactory.createUiDataFromForwardedPort(parentLifetime, it)
    }

  /**
   * Seven built-in columns are defined: status, port prefix, port, arrow, target prefix, target
   * and name. Fixed parts use Fit and the text columns share the remaining width through Fill.
   * filterPortForwardingColumns decides which of them are kept.
   */
  private fun initTableColumns(): List<ColumnDefinition> = PortForwardingTabUtils.filterPortForwardingColumns(
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.status"),
      size = BeUnitSize(BeSizingType.Fit),
      alignment = BeAlignment.Stretch
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.port.prefix"),
      size = BeUnitSize(BeSizingType.Fit),
      alignment = BeAlignment.Right
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.port"),
      size = BeUnitSize(BeSizingType.Fill),
      alignment = BeAlignment.Stretch
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forward.arrow"),
      size = BeUnitSize(BeSizingType.Fit),
      alignment = BeAlignment.Stretch
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.to.prefix"),
      size = BeUnitSize(BeSizingType.Fit),
      alignment = BeAlignment.Right
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.forwarded.to"),
      size = BeUnitSize(BeSizingType.Fill),
      alignment = BeAlignment.Stretch
    ),
    ColumnDefinition(
      header = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.name"),
      size = BeUnitSize(BeSizingType.Fill),
      alignment = BeAlignment.Stretch
    )
  )

  /**
   * Used by remove and by a successful save to choose whose persisted port list changes.
   */
  private fun tryGuessFocusedProject(): Project? {
    // Only initialized projects that are not disposed count. With none, the method returns null.
    val possibleOpenedProjects = ProjectManager.getInstance().openProjects.filter { it.isInitialized && !it.isDisposed }

    if (possibleOpenedProjects.isEmpty()) {
      //nothing to check, no opened projects - ignore
      return null
    }
    //Try to find the most recent focused window and check belonging project
    val currentIdeFrame = WindowManagerEx.getInstanceEx().mostRecentFocusedWindow
    // The focused window's project is used only if it is one of the usable open projects.
    // Otherwise the method falls through to the fallback below.
    if (currentIdeFrame is IdeFrame) {
      currentIdeFrame.project?.let {
        if (possibleOpenedProjects.contains(it)) {
          return it
        }
      }
    }

    //unable to find focused project, just use the first one
    return possibleOpenedProjects.first()
  }

  companion object {
    private val LOG = logger<PortForwardingGatewayTab>()
  }
}
