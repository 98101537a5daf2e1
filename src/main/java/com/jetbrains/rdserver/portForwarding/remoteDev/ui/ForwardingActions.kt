package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.portForwarding.remoteDev.ui.data.ForwardedReversePortUiData

/**
 * Adds a pending row for a port to forward from the host to the client.
 */
class ActionDirectForward(private val state: PortForwardingTabState, private val lifetime: Lifetime, text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = state.addForwardedPorts(listOf(ForwardedDirectPortUiData(lifetime)))
}

/**
 * Adds a pending row for a client port to open on the host.
 */
class ActionReverseForward(private val lifetime: Lifetime, private val state: PortForwardingTabState, text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = state.addForwardedPorts(listOf(ForwardedReversePortUiData(lifetime)))
}
