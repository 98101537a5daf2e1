// Stand-in for the protocol library: the state of a forwarded port's socket on the other side.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  object NotAssigned : ServerSocketPortState()
  data class Assigned(val port: Int) : ServerSocketPortState()
  data class FailedToAssign(val reason: String) : ServerSocketPortState()
}

enum class ServerSocketPortPickingStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

data class ServerSocketPortAttributes(val localPortNumber: Int, val pickingStrategy: ServerSocketPortPickingStrategy)
