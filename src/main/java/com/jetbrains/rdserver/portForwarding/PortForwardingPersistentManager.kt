package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * PortForwardingPersistentManager keeps track of forwarded ports together with the number of projects using each of them.
 *
 * When removing a port, this manager first decreases the project count for that port and only removes the port
 * if there are no other projects using it. This ensures that shared ports are not removed unless necessary
 */
@Service
class PortForwardingPersistentManager {
  /**
   * Maps each forwarded port to the number of projects currently using it.
   */
  private var globalPortsState: MutableMap<ForwardedPortInfo, Int> = mutableMapOf()
  private val lock = Object()

  suspend fun savePort(forwardedPortInfo: ForwardedPortInfo) {
    logger.debug { "Saving forwarded port ${forwardedPortInfo.hostPort} to persistent storage" }
    if (!PortForwardingConfiguration.allowPersistingForwardedPorts) return

    //synchronization need to protect from the same forwarded ports that were saved simultaneously
    val projectsPerPortCount = synchronized(lock) {
      val projectsPerPortCount = globalPortsState.getOrDefault(forwardedPortInfo, 0)
      globalPortsState[forwardedPortInfo] = projectsPerPortCount + 1
      projectsPerPortCount
    }
    logger.debug { "Got projects count per forwarded port: $projectsPerPortCount" }

    //if the port was not saved then save port
    if (projectsPerPortCount == 0) {
      // A failed forward is logged and its count dropped, so a later save tries again.
      try {
        val forwardingResult =
          GlobalPortForwardingManager.getInstance().tryForwardPort(forwardedPortInfo.hostPort, forwardedPortInfo.portType, forwardedPortInfo.labels)
        when (forwardingResult) {
          is PortForwardingResult.Success -> {
            logger.info("Forwarding was finished successfully: ${forwardingResult.port}")
          }
          is PortForwardingResult.Error -> {
            logger.warn(forwardingResult.message)
            synchronized(lock) { globalPortsState.remove(forwardedPortInfo) }
          }
        }
      }
      catch (t: Throwable) {
        synchronized(lock) { globalPortsState.remove(forwardedPortInfo) }
        logger.error("Failed to forward port: ${forwardedPortInfo.hostPort}", t)
      }
    }
  }

  suspend fun remove(forwardedPortInfo: ForwardedPortInfo) {
    if (!PortForwardingConfiguration.allowPersistingForwardedPorts) {
      logger.debug { "Skip remove port: <$forwardedPortInfo>. Port forwarding is disabled in system settings." }
      return
    }

    logger.debug { "Removing forwarded port <${forwardedPortInfo.hostPort}> from list of stored ports" }

    // Runs on the EDT under any modality so a modal dialog cannot hold back the removal, and
    // NonCancellable so the decrement and the removal finish even if the caller is cancelled.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement() + NonCancellable) {
      //synchronization need to protect from the same forwarded ports that were removed simultaneously
      val projectsPerForwardedPortsNumber = synchronized(lock) {
        // For example, a count of 2 becomes 1 and the port stays forwarded, while a count of 1
        // becomes 0 and the port is removed. A port that was never counted stays at 0.
        var projectsPerForwardedPortsNumber = globalPortsState.getOrDefault(forwardedPortInfo, 0)
        projectsPerForwardedPortsNumber = (projectsPerForwardedPortsNumber - 1).coerceAtLeast(0)
        globalPortsState.set(forwardedPortInfo, projectsPerForwardedPortsNumber)
        projectsPerForwardedPortsNumber
      }
      logger.debug { "Got projects count per forwarded port: $projectsPerForwardedPortsNumber" }

      try {
        if (projectsPerForwardedPortsNumber == 0) {
          // Only the TCP forwarding entry for this host port is removed; entries with other
          // configurations are left alone.
          val portToRemove = GlobalPortForwardingManager.getInstance().getPorts(forwardedPortInfo.hostPort).firstOrNull { entry ->
            entry.configuration is PortConfiguration.TcpForwarding
          }

          logger.debug { "Removing port: <${forwardedPortInfo.hostPort}> from forwarded ports" }

          if (portToRemove != null) {
            GlobalPortForwardingManager.getInstance().removePort(portToRemove)

            //synchronization need to protect from the same forwarded ports that were removed simultaneously
            synchronized(lock) {
              val removedCount = globalPortsState.remove(forwardedPortInfo)
              if (removedCount == null) {
                "Port <${forwardedPortInfo.hostPort}> was not"
              }
            }
          }
        }
      }
      catch (e: Exception) {
        logger.error("Failed to remove port: ${forwardedPortInfo.hostPort}", e)
      }
    }
  }

  companion object {
    /**
     * A single application-level instance, so the counts span all projects.
     */
    fun getInstance(): PortForwardingPersistentManager = service()

    private val logger = thisLogger()
  }
}
