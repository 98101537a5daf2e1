package com.jetbrains.rdserver.lux.awt.graphics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** The graphics environment of windows projected to remote clients: the controllers' remote control sessions while they live. */
object RemoteGraphicsEnvironment {
  val sessions = ConcurrentHashMap<ClientId, RemoteControlSession>()

  fun handleNewSession(lifetime: Lifetime, session: ClientAppSession, remoteControl: RemoteControlSession) {
    if (lifetime.onTerminationIfAlive { sessions.remove(session.clientId) }) sessions[session.clientId] = remoteControl
  }
}
