/*
 * Opens a URL requested on the host on the controller client, forwarding any localhost port in the
 * URL's authority or query first so the client can reach it. The entry point runs only in the
 * owner's session and re-runs itself on the dispatch thread. It then parses the URI and records
 * the ports to forward in ForwardingOptions, dropping the built-in server's port.
 * processForwarding handles one port per step, authority before query, through
 * forwardPortAndContinue. Its callback rewrites the URI with the client-side port and recurses
 * with that option cleared, and when no port is left the URL is sent to the controller.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.net.NetUtils
import com.intellij.util.withPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.util.UnattendedHostUriUtil.getEffectivePort
import com.jetbrains.rd.platform.codeWithMe.util.UnattendedHostUriUtil.getLocalHostPortInQuery
import com.jetbrains.rd.platform.codeWithMe.util.UnattendedHostUriUtil.replacePortInQuery
import com.jetbrains.rdserver.unattendedHost.UnattendedHostRemoteControlHandler
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import org.jetbrains.ide.BuiltInServerManager
import java.net.URI

internal object UnattendedHostOpenUrlHelper {
  internal val logger = Logger.getInstance(UnattendedHostOpenUrlHelper::class.java)

  /**
   * Passed as the only key when forwardPortAndContinue creates a new forwarding itself.
   */
  private const val UNATTENDED_HOST_URL_OPENER_LABEL = "unattendedHostUrlOpener"

  /**
   * @return true if URL has been forwarded to open on client; otherwise false
   */
  fun openUrlOnControllerWithPortForward(url: String, project: Project?): Boolean {
    if (logger.isDebugEnabled) {
      logger.debug("Trying to open URL $url on controller client...")
    }
    // Sessions other than the owner's get false and nothing is opened.
    if (!ClientSessionsUtil.getCurrentSession(application).isOwner) {
      if (logger.isDebugEnabled) {
        logger.debug("Current application session is not an owner's session. Skip open URL call.")
      }
      return false
    }
    // processForwarding asserts the dispatch thread, so callers on other threads block in
    // invokeAndWait while the method runs again on the EDT under any modality; the result is
    // copied out of the lambda.
    if (!application.isDispatchThread) {
      var result = false
      application.invokeAndWait({
        result = openUrlOnControllerWithPortForward(url, project)
      }, ModalityState.any())
      return result
    }
    val uri = URI.create(url)
    val portInAuthority: Int? = if (NetUtils.isLocalhost(uri.host)) {
      uri.getEffectivePort()?.apply {
        if (logger.isDebugEnabled) {
          logger.debug("URL requested on client is localhost, will forward port $this")
        }
      } ?: run {
        logger.info("Host wanted to open URL $url, it points to localhost, but has no obvious port; not opening")
        return false
      }
    }
    else {
      null
    }

    // Checked regardless of the host, so a non-localhost URL can still carry a localhost port in
    // its query that needs forwarding.
    val portInQuery = uri.getLocalHostPortInQuery()?.apply {
      if (logger.isDebugEnabled) {
        logger.debug("URL requested on client contains localhost with port $this in query, will forward it")
      }
    }
    // A port equal to the built-in server port becomes null here; if both become null the URL is
    // opened unchanged.
    val portsScheduleToForward = ForwardingOptions(
      portInQuery?.takeUnless(::ignorePortForwarding),
      portInAuthority?.takeUnless(::ignorePortForwarding),
    )

    return processForwarding(uri, portsScheduleToForward, project)
  }

  /**
   * Each non-null field is a host port still waiting to be forwarded; each processForwarding step
   * clears one.
   */
  internal data class ForwardingOptions(
    val portInQuery: Int?,
    val portInAuthority: Int?,
  )

  /**
   * @return the same as [openUrlOnControllerWithPortForward]. True if URL was sent to open to client
   */
  internal fun processForwarding(
    uri: URI,
    portsToForward: ForwardingOptions,
    project: Project?,
  ): Boolean {
    if (logger.isDebugEnabled) {
      logger.debug("URL requested for opening: $uri")
    }
    ThreadingAssertions.assertEventDispatchThread()
    /**
     * Base case of the recursion: every scheduled port has been replaced or was never needed.
     */
    if (portsToForward.portInAuthority == null && portsToForward.portInQuery == null) {
      // we don't need to replace ports any more
      if (logger.isDebugEnabled) {
        logger.debug("Going to open url $uri on client")
      }
      UnattendedHostRemoteControlHandler.getInstance().openUrlOnController(project, uri.toString())
      return true
    }

    val authorityScheduledForForwarding = portsToForward.portInAuthority
    val queryScheduledForForwarding = portsToForward.portInQuery
    /**
     * The authority branch wins when both ports are set; its continuation nulls only
     * portInAuthority, so the query port is handled in the next round. At most two forwarding
     * rounds run before the URL is opened.
     */
    when {
      authorityScheduledForForwarding != null -> {
        forwardPortAndContinue(
          portToForward = authorityScheduledForForwarding,
        ) { openedPort: Int ->
          if (logger.isDebugEnabled) {
            logger.debug("Port ${portsToForward.portInAuthority} was forwarded to $openedPort")
          }
          // withPort swaps in the client-side port, e.g. localhost:8080 forwarded as 53211 becomes
          // localhost:53211.
          processForwarding(uri.withPort(openedPort), portsToForward.copy(portInAuthority = null), project)
        }
      }
      queryScheduledForForwarding != null -> {
        forwardPortAndContinue(
          portToForward = queryScheduledForForwarding,
        ) { openedPort ->
          if (logger.isDebugEnabled) {
            logger.debug("Port ${portsToForward.portInQuery} was forwarded to $openedPort")
          }
          val urlWithUpdatedPort = uri.replacePortInQuery(
            oldPort = portsToForward.portInQuery,
            newPort = openedPort,
          )
          processForwarding(urlWithUpdatedPort, portsToForward.copy(portInQuery = null), project)
        }
      }
    }
    /**
     * True only means the request was accepted; opening may happen later in a listener callback,
     * or never if forwarding fails.
     */
    return true
  }

  /**
   * Finds or creates a forwarding for portToForward in the controller's session. It calls action
   * with the port the client should use, either at once or when the port's state becomes Assigned.
   */
  private fun forwardPortAndContinue(
    portToForward: Int,
    action: (port: Int) -> Unit,
  ) {
    if (logger.isDebugEnabled) {
      logger.debug("Going to open forward port $portToForward")
    }

    val session = application.getControllerSession()
    var shouldRemovePort = false
    val directForwardedPort = PerClientPortForwardingManager.getInstance(session)
      .getPorts(portToForward)
      .find { it.configuration.isPerClientDirectForwardedPort() }
    val reverseForwardedPort = PerClientPortForwardingManager.getInstance(session)
      .getPorts(portToForward)
      .find { it.configuration.isPerClientReversedForwardedPort() }
    // A direct forwarding is preferred over a reverse one. A reverse forwarding yields null here
    // as a signal for the branch below. With neither, a new forwarding is created.
    val port = when {
      directForwardedPort != null -> directForwardedPort
      reverseForwardedPort != null -> null
      else -> {
        val port = PerClientPortForwardingManager.getInstance(session).forwardPort(
          httpPort = portToForward,
          type = PortType.NON_USER_TCP, // unknown
          keys = setOf(UNATTENDED_HOST_URL_OPENER_LABEL),
        )
        shouldRemovePort = true
        port
      }
    }
    if (port == null && reverseForwardedPort != null) {
      if (logger.isDebugEnabled) {
        logger.debug("Host port is reverse forwarded. Ignoring port replacing. Proceed with an open URL action.")
      }
      // The host port is already reached via reverse forwarding, so action gets its
      // targetPortNumber and the forwarding is left untouched.
      action(reverseForwardedPort.targetPortNumber)
      return
    }
    // check evaluates its message lambda only when port is null; the inline lambda's return exits
    // forwardPortAndContinue after logging, so nothing throws.
    check(port != null) {
      return logger.warn("Port was not forwarded. Unable to complete browser URL action")
    }
    // Only PerClientTcpForwarding configurations expose a state; any other configuration gives
    // null and waits in the listener.
    val portState = (port.configuration as? PortConfiguration.PerClientTcpForwarding)?.serverSocketPortState
    if (portState is ServerSocketPortState.Assigned) {
      action(portState.port)
    }
    else {
      // Scopes the listener so disposing it in the callback detaches it.
      val oneCallDisposable: Disposable = Disposer.newDisposable()
      port.addPortListener(
        parentDisposable = oneCallDisposable,
        listener = object : ForwardedPortListener {
          override fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {
            // The listener is detached once the port is assigned or has failed, so the action runs
            // at most once.
            if (newState is ServerSocketPortState.NotAssigned) return
            Disposer.dispose(oneCallDisposable)
            if (newState is ServerSocketPortState.FailedToAssign) {
              logger.warn("Failed to forward port, will not open url")
              // Only a forwarding created by this call is removed on failure; pre-existing direct
              // forwardings are kept.
              if (shouldRemovePort) {
                PerClientPortForwardingManager.getInstance(session).removePort(port)
              }
              return
            }
            if (newState is ServerSocketPortState.Assigned) {
              action(newState.port)
            }
          }
        }
      )
    }
  }

  /**
   * The ignore list holds only the built-in server's port. True leaves that port unforwarded, so
   * the URL keeps the host port.
   */
  private fun ignorePortForwarding(port: Int): Boolean {
    val ignoredPorts = listOf(BuiltInServerManager.getInstance().port)
    if (port in ignoredPorts) {
      if (logger.isDebugEnabled) {
        logger.debug("Port ($port) is in the list of ports to be ignored for forwarding: ${ignoredPorts.joinToString()}")
      }
      return true
    }
    return false
  }
}
