// Stand-in for the protocol models: a host action (or group) the client shows and invokes.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal

class BeBackendIdeAction(val actionId: String?, val text: String?) {
  /** Invocations from the client. */
  val invoke = Signal<Unit>()
}
