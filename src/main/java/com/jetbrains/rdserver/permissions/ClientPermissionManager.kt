package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rdserver.core.protocol

/**
 * The access a remote client was given, read from its session's protocol on each call, so a
 * change applies at once.
 */
class ClientPermissionManager(private val session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service()
  }

  private val model get() = session.appSession.protocol.clientPermissionsModel

  val runAccess: RunAccessLevel
    @JvmName("runAccess") get() = model.runAccess.value

  fun getRunAccess(): RunAccessLevel = runAccess

  fun hasFileWriteAccess(): Boolean = model.fileWriteAccess.value
}
