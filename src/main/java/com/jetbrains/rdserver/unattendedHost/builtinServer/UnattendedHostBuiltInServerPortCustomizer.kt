package com.jetbrains.rdserver.unattendedHost.builtinServer

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Signal
import java.net.InetAddress
import java.net.ServerSocket

/** The port the built-in server should use on an unattended host, as the controller asks. */
@Service
class UnattendedHostBuiltInServerPortCustomizer {
  /** Fires with the port the built-in server moved to. */
  val portChangedEvent = Signal<Int>()

  @Volatile var customPort: Int? = null
    private set

  fun setCustomPort(port: Int) { customPort = port }

  /** Whether the built-in server can listen on the custom port: it must be set and free. */
  fun rebindCurrentPort(): Boolean {
    val port = customPort ?: return false
    return runCatching { ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close() }.isSuccess
  }

  companion object {
    @JvmStatic fun getInstance(): UnattendedHostBuiltInServerPortCustomizer = service()
  }
}
