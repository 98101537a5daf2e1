/*
 * Keeps a per-project record of forwarded TCP ports, stored in forwardedPorts.xml and keyed by
 * target port number, and mirrors each change into the application-wide
 * PortForwardingPersistentManager. Saving and removing update the map under one lock, then make
 * the application-level call on an IO coroutine. Loading replays every stored port in the valid
 * range into the application manager, then waits until the service's coroutine scope is cancelled
 * and removes those ports again. Each public entry point returns early when
 * PortForwardingConfiguration.allowPersistingForwardedPorts is off.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.XMap
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@State(name = "PortForwardingSettings", storages = [Storage("forwardedPorts.xml")])
@ApiStatus.Internal
class PerProjectPortForwardingPersistentManager(private val coroutineScope: CoroutineScope) :
    PersistentStateComponent<PerProjectPortForwardingPersistentManager.PersistentPortForwardingState> {
    /**
     * Replaced as a whole in loadState; every read or write of it or its map goes through lock.
     */
    internal var myState = PersistentPortForwardingState()
    internal val lock = Any()

    companion object {

        private val LOG = Logger.getInstance(PerProjectPortForwardingPersistentManager::class.java)

        fun getInstance(project: Project): PerProjectPortForwardingPersistentManager =
            project.getService(PerProjectPortForwardingPersistentManager::class.java)
            ?: throw serviceNotFoundError(project, PerProjectPortForwardingPersistentManager::class.java)
    }

    /**
     * Serialized as an XML map from target port number to ForwardedPortInfo.
     */
    class PersistentPortForwardingState: BaseState() {
        @get:XMap
        var ports: MutableMap<Int, ForwardedPortInfo> by map()
    }

    /**
     * Checks only whether the target port number is a key; the stored info is not compared.
     */
    internal fun isPortPersisted(forwardedPort: ForwardedPort): Boolean {
        val portNumber = forwardedPort.targetPortNumber
        synchronized(lock) {
            return myState.ports.containsKey(portNumber)
        }
    }

    fun savePortPerProject(forwardedPort: ForwardedPort) {

        LOG.info("Saving port in per project persistent manager: ${forwardedPort.targetPortNumber}")

        // Exposed ports and per-client reversed ports are never stored, even when persisting is
        // allowed.
        if (!PortForwardingConfiguration.allowPersistingForwardedPorts
            || isExposedPort(forwardedPort.configuration)
            || isPerClientReversedForwardedPort(forwardedPort.configuration)) return

        coroutineScope.launch(Dispatchers.IO) {
            val portNumber = forwardedPort.targetPortNumber
            // A cheap early exit that skips building the info; the guard that decides is
            // putIfAbsent below.
            if (isPortPersisted(forwardedPort)) return@launch // no need to persist already persisted ports
            // The forwarding type is read from the TcpForwarding configuration, and a null name or
            // description is stored as an empty string.
            val portState = ForwardedPortInfo(
                portNumber,
                (forwardedPort.configuration as PortConfiguration.TcpForwarding).type,
                forwardedPort.presentation.name ?: "",
                forwardedPort.presentation.description ?: "",
                forwardedPort.presentation.isReadOnly,
                labels = forwardedPort.labels
            )

            // Checked again under the lock, so a port saved twice at once is counted once.
            synchronized(lock) {
                if (myState.ports.putIfAbsent(portNumber, portState) != null) return@launch
            }

            LOG.info("saving port: ${portState.hostPort} to the list of stored ports")
            // Runs outside the lock, and only for the caller whose putIfAbsent inserted the entry.
            PortForwardingPersistentManager.getInstance().savePort(portState)
        }
    }

    fun removeProjectPort(forwardedPort: ForwardedPort) {
        LOG.debug {"Removing project port from per project persistent manager: ${forwardedPort.targetPortNumber}"}

        if (!PortForwardingConfiguration.allowPersistingForwardedPorts) return

        // If no entry was stored for this target port, nothing is sent to the application manager.
        val removedForwardedPortInfo = synchronized(lock) {
            myState.ports.remove(forwardedPort.targetPortNumber)
        }

        removedForwardedPortInfo?.let { portState ->
            coroutineScope.launch(Dispatchers.IO) {
                LOG.info("removing port: ${portState.hostPort} from the list of stored ports")
                PortForwardingPersistentManager.getInstance().remove(portState)
            }
        }
    }

    override fun getState(): PersistentPortForwardingState {
        synchronized(lock) {
            // Returns the live object rather than a copy, so later changes to the map are what
            // gets serialized.
            return myState
        }
    }

    override fun loadState(state: PersistentPortForwardingState) {

        LOG.debug { "Loading state for Port Forwarding data:\n${state.ports.values.joinToString("\n") { " - $it" }}" }

        // With persisting disabled, the loaded state is dropped and myState keeps its previous
        // value.
        if (!PortForwardingConfiguration.allowPersistingForwardedPorts) return

        val portsToAdd = synchronized(lock) {
            myState = state
            // The list is a snapshot, so the loop below is unaffected by ports added or removed
            // concurrently.
            copyPortsFromState(myState)
        }
        coroutineScope.launch(Dispatchers.IO) {
            try {
                for (portState in portsToAdd.iterator()) {
                    // Each port is saved in its own try, so one failing port does not stop the
                    // rest.
                    try {
                        PortForwardingPersistentManager.getInstance().savePort(portState)
                    }
                    catch (e: Throwable) {
                        LOG.warn("failed to forward persistent port", e)
                    }
                }
                // Keeps the coroutine alive until coroutineScope is cancelled, so the restored
                // ports are removed in the catch block when that happens.
                awaitCancellation()
            }
            catch (t: CancellationException) {
                LOG.info("Load persistent state for forwarded ports was cancelled. Remove forwarded ports", t)
                // Taken from the same state object, so ports saved into it after loading are
                // removed too, unless loadState ran again in between.
                val portsToRemove = synchronized(lock) {
                    myState = state
                    copyPortsFromState(myState)
                }
                // NonCancellable: each remove() hops to the EDT, and resuming the cancelled job
                // after it would end the loop before the other ports are removed.
                withContext(NonCancellable) {
                    for (portState in portsToRemove) {
                        PortForwardingPersistentManager.getInstance().remove(portState)
                    }
                }
                // Rethrowing keeps the coroutine completing as cancelled rather than normally.
                throw t
            }
        }
    }

    internal fun copyPortsFromState(state: PersistentPortForwardingState): List<ForwardedPortInfo> {

        LOG.debug { "Copying ports from state:\n${state.ports.values.joinToString("\n") { " - $it" }}" }

        // A stored port whose hostPort falls outside validPortsRange is neither saved nor removed
        // here, though it stays in the map.
        return state.ports.values.toList().filter { it.hostPort in PortForwardingConfiguration.validPortsRange }
    }
}
