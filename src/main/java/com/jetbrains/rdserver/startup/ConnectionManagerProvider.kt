package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.codeWithMe.model.getCodeWithMeUnattendedHostControlModel
import com.jetbrains.rd.platform.codeWithMe.connection.GuestTerminationReasonsData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.getProtocol
import java.math.BigInteger
import java.security.MessageDigest

/** The connections of remote clients. */
class ConnectionManager {
  private val logger = Logger.getInstance(ConnectionManager::class.java)

  /** A six-digit PIN of a certificate fingerprint, for users to compare on both sides. */
  fun getPinString(fingerprint: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray())
    return BigInteger(1, digest).mod(BigInteger.valueOf(1_000_000)).toString().padStart(6, '0')
  }

  /** Ends the connection of the client, which ends its session. */
  fun disconnectClient(clientId: ClientId, reason: GuestTerminationReasonsData) {
    val session = ClientSessionsManager.getAppSession(clientId) as? RemoteAppSessionImpl ?: return
    logger.info("Disconnecting $clientId: ${reason.reason} (${reason.message})")
    (session.lifetime as? LifetimeDefinition)?.terminate()
  }

  /** Tells the session's client that the host is closing. */
  fun notifyClientsAboutHostClose(session: ClientAppSession, reason: UnattendedHostTerminationReason) {
    session.getProtocol().getCodeWithMeUnattendedHostControlModel().hostClosing.fire(reason)
  }
}

object ConnectionManagerProvider {
  private val manager = ConnectionManager()

  @JvmStatic fun getConnectionManager(session: ClientSession): ConnectionManager = manager
}
