/*
 * Makes a Performance tab label from the diagnostics service's used and maximum heap metrics. Both
 * values are read once, when the control is created.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsService

/** The backend's heap in use of its maximum, in megabytes. */
class HeapMetricControlProvider : MetricControlProvider {
  override fun getControl(lifetime: Lifetime): BeControl {
    val diagnostics = BackendDiagnosticsService.getInstance()
    // A metric that has no value yet appears as an empty string in the message.
    return label(SplitBackendBundle.message("backend.control.center.performance.heap",
                                            diagnostics.getMetricValue("usedHeapMb").value ?: "",
                                            diagnostics.getMetricValue("maxHeapMb").value ?: ""))
  }
}
