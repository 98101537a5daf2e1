/*
 * Adapts the platform's inline-debugger-data callback to the RD callback model. Each computed
 * source position is converted on the EDT and passed on to the client.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.getApplication
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.jetbrains.codeWithMe.model.InlineDebuggerDataCallback

internal class ClientInlineDebuggerDataCallback(private val session: ClientProjectSession,
                                                private val callbackModel: InlineDebuggerDataCallback)
  : XInlineDebuggerDataCallback() {
  override fun computed(position: XSourcePosition?) {
    getApplication().invokeLater {
      // A null position, or one that toModel turns into null, is not sent.
      val model = position?.toModel(session.appSession)
      if (model != null) callbackModel.computed.start(model)
    }
  }
}
