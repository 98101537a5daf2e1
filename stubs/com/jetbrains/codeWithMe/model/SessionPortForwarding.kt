// Stand-in for the protocol models: the port forwarding session of a process, under a label,
// which tells the client when it has ended.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

class SessionPortForwarding(val label: String) {
  val sessionEnded = Signal<Unit>()
}
