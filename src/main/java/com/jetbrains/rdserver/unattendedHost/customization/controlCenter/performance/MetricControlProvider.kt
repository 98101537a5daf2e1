package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/** A metric the Performance tab shows, as a control living for a lifetime. */
interface MetricControlProvider {
  fun getControl(lifetime: Lifetime): BeControl

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<MetricControlProvider>("com.intellij.gateway.customization.metricControl")
  }
}

/** Which metric controls are shown. */
fun interface MetricControlProviderFilter {
  fun shouldShowControl(provider: MetricControlProvider): Boolean
}

/** The current metric filter (every metric by default); a product may set another. */
open class MetricControlProviderFilterCustomization {
  val filter = Property(MetricControlProviderFilter { true })

  /** Calls [handler] with the current filter, then with each new one, while the lifetime lives. */
  fun advise(lifetime: Lifetime, handler: (MetricControlProviderFilter) -> Unit) = filter.advise(lifetime, handler)
}
