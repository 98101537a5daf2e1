package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XValue

/** The handler of a value model's mark call: puts the requested marker on [xValue]. */
internal fun markValueHandler(session: ClientProjectSession, process: XDebugProcess, xValue: XValue): suspend (Int) -> Unit =
  { marker -> markValue(session, process, xValue, marker) }

/** The handler of a value model's unmark call: takes the requested marker off [xValue]. */
internal fun unmarkValueHandler(session: ClientProjectSession, process: XDebugProcess, xValue: XValue): suspend (Int) -> Unit =
  { marker -> unmarkValue(session, process, xValue, marker) }
