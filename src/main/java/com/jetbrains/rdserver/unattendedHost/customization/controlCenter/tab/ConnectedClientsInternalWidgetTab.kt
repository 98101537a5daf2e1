/*
 * Builds an internal control-center tab that lists every client app session with a connection dot
 * and a copyable client id. getControl wraps a vertical grid in a vertically scrolling panel.
 * clientsPanel keeps one inner grid and replaces its whole contents each time a remote client
 * session initializes, through a message-bus subscription bound to the tab's lifetime.
 * createClientRow turns each session into one row of three cells: a status icon, an id label, and
 * a text box whose button copies the id to the clipboard.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.ui.bedsl.predefinedBehaviorButton
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withRightExtensionButton
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import java.awt.datatransfer.StringSelection

/**
 * INTERNAL widget for monitoring connected clients. Shown only in internal mode
 * when the "show.connected.clients.widget.tab" registry key is enabled
 */
class ConnectedClientsInternalWidgetTab : GatewayControlCenterTabProvider {
  companion object {
    /**
     * Margin applied by withSubItemMargin to each row's status icon.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val SHOW_CLIENTS_WIDGET_REGISTRY_KEY = "show.connected.clients.widget.tab"
  }

  val id: String = "ConnectedClients"

  override val title: String = "Connected Clients"


  /**
   * Both conditions must hold, and a missing registry key counts as false, so the tab stays hidden
   * by default.
   */
  override fun isAvailable(project: Project): Boolean {
    return ApplicationManager.getApplication().isInternal && Registry.`is`(SHOW_CLIENTS_WIDGET_REGISTRY_KEY, false)
  }

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    return scrollablePanel(BeScrollbarPolicy.VERTICAL) {
      verticalGrid {
        clientsPanel(lifetime)
      }.withMargin(10, 20, 20, 10)
    }
  }

  private fun VerticalGridBuilder.clientsPanel(lifetime: Lifetime) {
    row {
      // Empty placeholder that updateGrid fills with setElement, so the collapsible panel wraps
      // one container that never changes while its contents are swapped.
      val grid = verticalGrid { }

      // Rebuilds the grid contents from the current app sessions
      val updateGrid = {
        grid.setElement(verticalGrid(",,*") {
          // The session list is read again on every rebuild, so each call shows the sessions
          // present at that moment. Each session adds three cells through createClientRow.
          ClientSessionsManager.getAppSessions(ClientKind.ALL).forEach {
            createClientRow(this@verticalGrid, lifetime, it)
          }
        })
      }

      // The connection uses a disposable nested in the tab lifetime, so the subscription ends when
      // the tab's lifetime ends. Only appSessionInitialized triggers a rebuild.
      application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(RemoteClientSessionListener.TOPIC, object : RemoteClientSessionListener {
        override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
          updateGrid()
        }
      })
      // Initial fill, so sessions that already exist are listed before any event arrives.
      updateGrid()

      inCollapsiblePanel(
        grid,
        CodeWithMePlatformBundle.message("control.center.tab.connection.config.widget.client.panel.title"),
        true
      )
    }
  }

  private fun createClientRow(spanGrid: SpanGridBuilder, lifetime: Lifetime, session: ClientAppSession) {
    // Holds the id at the time the row is built. The copy button reads this property when clicked.
    val clientIdProperty = Property(session.clientId.value)
    // Sessions that are not RemoteAppSessionImpl get a constant true property, so their dot always
    // shows as on.
    val connected = (session as? RemoteAppSessionImpl)?.isConnected() ?: Property(true)
    val clientButton = predefinedBehaviorButton(CodeWithMePlatformBundle.message("control.center.tab.connection.config.widget.client.panel.button.copy.text"), lifetime, BeCommonBehavior.TABLE_DUPLICATE) {
      copyValue(clientIdProperty.value)
    }

    // newRowChild opens the row, and the two existingRowChild calls below append to it, so these
    // calls must stay in this order.
    spanGrid.newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, false) {
      withSubItemMargin(icon(lifetime, connected.map { if (it) AllIcons.CodeWithMe.CwmAccessDotOn else AllIcons.CodeWithMe.CwmAccessDotOff}))
    }
    spanGrid.existingRowChild(BeSizingType.Fit, 1, false) {
      label(CodeWithMePlatformBundle.message("control.center.tab.connection.config.widget.client.panel.id.label")).withMargin(10)
    }
    // Fill sizing lets the id box take the width the two Fit cells leave over.
    spanGrid.existingRowChild(BeSizingType.Fill, 1, false) {
      withRightExtensionButton(textBox(clientIdProperty, lifetime, true), clientButton).withMargin(10)
    }
  }

  private fun copyValue(value: String) {
    // Puts the value on the system clipboard as plain text through the platform's copy-paste
    // service.
    CopyPasteManager.getInstance().setContents(StringSelection(value))
  }

  private fun withSubItemMargin(control: BeControl) = control.withMargin(SUB_ITEM_MARGIN_LEFT)
}
