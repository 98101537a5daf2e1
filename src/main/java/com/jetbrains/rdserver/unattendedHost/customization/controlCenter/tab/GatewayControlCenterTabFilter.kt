package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider

/** Which control center tabs are shown. */
fun interface GatewayControlCenterTabFilter {
  fun shouldShowTab(tab: GatewayControlCenterTabProvider): Boolean
}

/** The current tab filter (every tab by default); a product may set another. */
open class GatewayControlCenterTabFilterCustomization {
  val filter = Property(GatewayControlCenterTabFilter { true })

  /** Calls [handler] with the current filter, then with each new one, while the lifetime lives. */
  fun advise(lifetime: Lifetime, handler: (GatewayControlCenterTabFilter) -> Unit) = filter.advise(lifetime, handler)
}
