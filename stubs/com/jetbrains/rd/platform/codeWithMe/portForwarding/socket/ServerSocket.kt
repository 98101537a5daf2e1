// Stand-in for the host platform's port forwarding: the state of the server socket that the
// client binds for a forwarded port, and the attributes a forward asks it for.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  data object NotAssigned : ServerSocketPortState()
  data class Assigned(val port: Int) : ServerSocketPortState()
  data class FailedToAssign(val reason: String) : ServerSocketPortState()
}

enum class ServerSocketPortPickingStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

data class ServerSocketPortAttributes(val localPortNumber: Int, val pickingStrategy: ServerSocketPortPickingStrategy)
