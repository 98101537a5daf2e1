/*
 * Converts debugger source positions to and from the model sent to a client session, mapping files
 * through session-bound ids; toModel must run on the EDT.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.codeWithMe.model.SourcePositionModel
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.fromModel

@RequiresEdt
fun XSourcePosition.toModel(session: ClientAppSession): SourcePositionModel? {
  ThreadingAssertions.assertEventDispatchThread()
  // A file that cannot be bound for this session yields null rather than a partial model.
  val fileId = file.bind(session) ?: return null
  return SourcePositionModel(fileId, line, offset)
}

fun SourcePositionBase.fromModel(session: ClientAppSession): XSourcePosition? {
  this as SourcePositionModel
  val file = fileId.fromModel(session)
  return with(XDebuggerUtil.getInstance()) {
    // An offset of 0 is read as absent, so the line is used instead.
    if (offset != 0) {
      createPositionByOffset(file, offset)
    } else {
      createPosition(file, line)
    }
  }
}
