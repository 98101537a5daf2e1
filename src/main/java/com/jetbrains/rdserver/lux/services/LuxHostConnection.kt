package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

/** The projection of host windows to one remote client, over the client's protocol. */
class LuxHostConnection(val session: ClientAppSession) {
  val isControllerConnection: Boolean get() = session.isController

  /** Set once the connection is handed to the host service. */
  var attached: Boolean = false
    private set

  /** The components shown on the client, by lux id. */
  val components get() = session.protocol.luxModel.components

  fun removeImages(keys: List<Any>) = session.protocol.luxModel.removedImages.fire(keys)

  /** Attaches each controller's connection to the host service when its session comes up. */
  class Starter : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      if (!session.isController) return
      val connection = session.service<LuxHostConnection>()
      connection.attached = true
      LuxHostService.getInstance().attachConnection(connection)
    }
  }

  companion object {
    fun getControllerInstance(): LuxHostConnection? =
      ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstNotNullOfOrNull { it.serviceIfCreated<LuxHostConnection>() }
  }
}
