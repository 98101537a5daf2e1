/*
 * Builds the UI-automation model for a control center panel: a header with the product name,
 * version, application icon, an action toolbar, a More button and a user@host label, above a
 * tabbed control of extension-provided tabs. The class forwards its interface methods to internal
 * companion functions, so code in the same module can build these controls without an instance.
 * getControl stacks the header row over a tabs row, and that tabs row is built from a filter
 * supplied by a customization service. The supplied lifetime bounds every subscription and toolbar
 * conversion made while building.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeCoreBundle
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.loadSmallApplicationIcon
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.HeaderStyle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.header
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsService
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilterCustomization
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder

class DefaultGatewayControlCenterProvider : GatewayControlCenterProvider {

  override val hostnameDisplayKind: GatewayHostnameDisplayKind
    get() = GatewayHostnameDisplayKind.ShowHostnameOnNavbar

  override val hostnameShort: String
    get() = "#GTW_CLIENT_HOSTNAME#"

  /**
   * Joins the host user name to the same literal that hostnameShort returns, separated by "@".
   */
  override val hostnameLong: String
    get() = BackendUserSettings.getHostUserName() + "@" + "#GTW_CLIENT_HOSTNAME#"

  override fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl =
    Companion.getHeader(lifetime, additionalInfo)

  override fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl =
    Companion.getTabs(lifetime, project, filter)

  override fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl =
    Companion.getControl(lifetime, additionalInfo, project)

  companion object  {
    // The product name and version are read once through `.value` when the header string is built,
    // so later metric changes do not update the header text.
    internal fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl {
      val diagnosticsService = BackendDiagnosticsService.getInstance()
      val icon = loadSmallApplicationIcon(ScaleContext.create())

      val fullProductName = diagnosticsService.getMetricValue("fullProductName")
      val ideVersion = diagnosticsService.getMetricValue("ideVersion")

      return verticalGrid {
        row {
          withMargin(horizontalGrid {
            column {
              header("${fullProductName.value} ${ideVersion.value}", icon.toModel(), HeaderStyle.BOLD)
            }
            // This Fill column takes the remaining width, which pushes the toolbar and More button
            // to the right edge.
            column(BeSizingType.Fill) {
              spacer()
            } // spacer
            column {
              val actionManager = ActionManager.getInstance()
              // The action group is looked up by its id every time a header is built, so each
              // header gets its own toolbar instance.
              val group = actionManager.getAction("UnattendedHostImportantActionsGroup") as ActionGroup

              val toolBar = ActionManagerEx.getInstanceEx()
                .createActionToolbar("BCC_IMPORTANT", group, true)

              // Converts the Swing toolbar component into a model control, tracked against the
              // current client session and disposed with the lifetime.
              toolBar.component.toBeModel(TrackOptions(ClientSessionsUtil.getCurrentSession(getApplication())), lifetime)
            }
            column {
              button(AllIcons.Actions.More.toModel(), lifetime, "",
                     controlId = "ControlCenterMoreButton") { }
            } // column
          }, 25, 10, 25, 0)
        } // row
        row {
          // The label starts as "..." and takes each value of hostnameLong for as long as the
          // lifetime lives; the control id lets other code locate it.
          val innerLabel = label("...").apply {
            this.controlId.set("UsernameAndHost")
            additionalInfo.hostnameLong.flowInto(lifetime, this.text)
          }
          withMargin(innerLabel, 25, 5, 25, 10)
        } // row
      }
    }

    @Suppress("UnstableApiUsage")
    internal fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl {
      val tabs = GatewayControlCenterTabProvider.EP_NAME.extensionList
      // A tab must pass both checks. For example, with three registered tabs, one unavailable for
      // the project and one rejected by the filter, a single tab is shown.
      val filteredTabs = tabs.filter { it.isAvailable(project) && filter.shouldShowTab(it) }

      // When no tab survives filtering, the control shows the IDE's "nothing to show" message
      // instead of an empty strip.
      return tabbedControl(lifetime, BeEmptyText(IdeCoreBundle.message("message.nothingToShow").toRichText())) {
        for (tabInfo in filteredTabs) {
          tab(tabInfo.title) { tabInfo.getControl(lifetime, project) }
        }
      }
    }

    internal fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl {
      // Replaced with a tabs row every time the tab filter changes
      val tabsControlBuilder = Property<(VerticalGridBuilder) -> Unit> { }

      // If the filter source delivers its value during advise, the builder already holds a tabs
      // row when the grid below reads it. Otherwise the initial empty lambda adds no tabs row.
      service<GatewayControlCenterTabFilterCustomization>().advise(lifetime) { filter ->
        tabsControlBuilder.set { builder ->
          builder.row { getTabs(lifetime, project, filter) }
        }
      }

      return verticalGrid {
        row { getHeader(lifetime, additionalInfo) }

        // Runs whichever row builder the property holds at this moment against this grid, placing
        // the tabs row below the header.
        tabsControlBuilder.value(this)
      }
    }
  }  // DefaultGatewayControlCenterProvider.Companion
}
