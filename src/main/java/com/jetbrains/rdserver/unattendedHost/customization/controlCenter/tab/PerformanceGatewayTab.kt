/*
 * Builds a performance tab as a vertical grid with one row for each MetricControlProvider
 * extension accepted by the current filter. The filter comes from the
 * MetricControlProviderFilterCustomization application service. Each filter it pushes through
 * advise replaces the row-building function held in a Property, and the grid builder calls
 * whichever function the property holds at that moment.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance.MetricControlProvider
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance.MetricControlProviderFilterCustomization

class PerformanceGatewayTab : GatewayControlCenterTabProvider {
  val id: String = "PerformanceGatewayTab"

  override val title: String = SplitBackendBundle.message("backend.control.center.performance.tab")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {

    // Starts as a no-op, so the grid has no rows if no filter has been set yet when it is built.
    val metricControlBuilder: Property<(VerticalGridBuilder) -> Unit> = Property {
      // builds no rows until a filter is advised
    }

    // A missing service throws, and the message includes the class name, its classloader and the
    // current client id.
    val service = MetricControlProviderFilterCustomization::class.java.let {
      ApplicationManager.getApplication().getService(it)
        ?: throw RuntimeException("Cannot find service ${it.name} (classloader=${it.classLoader}, client=${ClientId.currentOrNull})")
    }
    // Every new filter replaces the whole builder function, and the subscription lasts as long as
    // the tab's lifetime.
    service.advise(lifetime) { filter ->
      metricControlBuilder.set { builder ->
        MetricControlProvider.EP_NAME.forEachExtensionSafe {
         if (filter.shouldShowControl(it)) {
           builder.row {
             // Each metric control gets the tab's lifetime, so it ends together with the tab.
             it.getControl(lifetime)
           }
         }
        }
      }
    }

    val grid = verticalGrid {
      // The property's current function is called once here, while the grid is built.
      metricControlBuilder.value(this)
    }.apply {
      controlId.set(this@PerformanceGatewayTab.id)
    }

    // Equal 25-unit margins on all four sides.
    return grid.withMargin(25, 25, 25, 25)
  }
}
