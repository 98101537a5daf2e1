package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * The app session of a connected remote client. It is connected until [lifetime] ends.
 */
class RemoteAppSessionImpl(
  clientId: ClientId,
  type: ClientType,
  val protocol: IProtocol,
  val lifetime: Lifetime,
) : ClientAppSessionImpl(clientId, type) {
  private val connected = Property(lifetime.isAlive)

  init {
    lifetime.onTermination { connected.set(false) }
  }

  fun isConnected(): IPropertyView<Boolean> = connected
}

/** The protocol of a remote client's app session, from which its models are taken. */
val ClientAppSession.protocol: IProtocol
  get() = (this as? RemoteAppSessionImpl)?.protocol ?: error("$this has no protocol")

@JvmName("protocolOf")
fun ClientAppSession.getProtocol(): IProtocol = protocol

/** The model of the session's project on its client's protocol. */
val ClientProjectSession.protocolModel: ProjectModel
  get() = appSession.protocol.getOrCreateExtension("project:${project.locationHash}") { ProjectModel(project.locationHash) }

@JvmName("protocolModelOf")
fun ClientProjectSession.getProtocolModel(): ProjectModel = protocolModel

@JvmName("protocolModelOfSession")
fun getProtocolModel(session: ClientProjectSession): ProjectModel = session.protocolModel
