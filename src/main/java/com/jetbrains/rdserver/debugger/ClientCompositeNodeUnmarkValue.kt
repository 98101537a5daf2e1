/*
 * Forwards a request to remove a marker number from a debugger value to the client session's value
 * markers manager, and may suspend.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XValue

internal suspend fun unmarkValue(clientSession: ClientProjectSession, process: XDebugProcess, xValue: XValue, marker: Int) {
  BackendValueMarkersManager.getInstance(clientSession).unmarkValue(process, xValue, marker)
}
