package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter

/** Where the control center shows the host's name. */
enum class GatewayHostnameDisplayKind { ShowHostnameOnNavbar, HideHostname }

/** What the client adds to the control center: the long host name it shows. */
class GatewayAdditionalInfo(val hostnameLong: IPropertyView<String>)

/** The control center the controller shows for this host: its header, tabs and the whole control. */
interface GatewayControlCenterProvider {
  val hostnameDisplayKind: GatewayHostnameDisplayKind
  val hostnameShort: String
  val hostnameLong: String
  fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl
  fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl
  fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl
}
