/*
 * Forwards a request to mark a debugger value with a marker number to the client session's value
 * markers manager, and may suspend.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XValue

internal suspend fun markValue(clientSession: ClientProjectSession, process: XDebugProcess, xValue: XValue, marker: Int) {
  BackendValueMarkersManager.getInstance(clientSession).markValue(process, xValue, marker)
}
