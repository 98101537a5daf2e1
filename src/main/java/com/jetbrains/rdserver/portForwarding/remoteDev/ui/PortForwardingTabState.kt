package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedPortUiData

/**
 * The rows of the Ports tab and what its buttons depend on.
 */
class PortForwardingTabState {
  val allForwardedPorts = ViewableList<ForwardedPortUiData>()
  val allListsForForwardedPorts: List<MutableList<ForwardedPortUiData>> = listOf(allForwardedPorts)
  val selectedPort = Property<ForwardedPortUiData?>(null)
  val hasPorts = Property(false)
  val hasUnsavedChanges = OptProperty<Boolean>()
  val hasNoInputErrors = Property(false)

  /** Set while Save forwards the rows, so the ports it adds are not added again as rows. */
  @Volatile var saving = false

  fun addForwardedPorts(ports: List<ForwardedPortUiData>) {
    allForwardedPorts.addAll(ports)
  }

  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? =
    if (index in allForwardedPorts.indices) allForwardedPorts.removeAt(index) else null

  fun removeForwardedPort(port: ForwardedPortUiData) {
    allForwardedPorts.remove(port)
  }
}
