package com.jetbrains.rdserver.debugger

import com.intellij.xdebugger.XDebugSession
import java.util.WeakHashMap

/**
 * Ids of the project's debug sessions, the same for every client: a session keeps the id it got
 * first, and ids are never reused.
 */
class BackendDebuggerSessionHolder {
  private val ids = WeakHashMap<XDebugSession, Int>()
  private var nextId = 0

  @Synchronized
  fun getOrCreateGlobalSessionId(session: XDebugSession): Int = ids.getOrPut(session) { nextId++ }
}
