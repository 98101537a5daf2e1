// Stand-in for the protocol models: the access a client was given when it connected, on its
// app session's protocol (run access, file write access, port forwarding).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.util.reactive.Property

class ClientPermissionsModel {
  val runAccess = Property(RunAccessLevel.FullAccess)
  val fileWriteAccess = Property(true)
  val portForwarding = Property(true)
}

val IProtocol.clientPermissionsModel: ClientPermissionsModel get() = getOrCreateExtension(ClientPermissionsModel::class) { ClientPermissionsModel() }
