package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XValue
import java.util.WeakHashMap

/**
 * The markers a client has put on the values of its debug processes. A value holds at most one
 * marker, and a marker names at most one value of a process: marking another value moves it.
 */
class BackendValueMarkersManager {
  private val markers = WeakHashMap<XDebugProcess, MutableMap<XValue, Int>>()

  suspend fun markValue(process: XDebugProcess, xValue: XValue, marker: Int) = synchronized(markers) {
    val processMarkers = markers.getOrPut(process) { HashMap() }
    processMarkers.values.remove(marker)
    processMarkers[xValue] = marker
  }

  /** Only removes the marker if the value still holds it. */
  suspend fun unmarkValue(process: XDebugProcess, xValue: XValue, marker: Int) = synchronized(markers) {
    val processMarkers = markers[process] ?: return@synchronized
    if (processMarkers[xValue] == marker) processMarkers.remove(xValue)
  }

  fun getMarker(process: XDebugProcess, xValue: XValue): Int? = synchronized(markers) { markers[process]?.get(xValue) }

  /** A value that already holds a marker cannot take another one. */
  fun canMark(process: XDebugProcess, xValue: XValue): Boolean = getMarker(process, xValue) == null

  companion object {
    fun getInstance(session: ClientProjectSession): BackendValueMarkersManager =
      session.getService(BackendValueMarkersManager::class.java) ?: error("Can't find service for $session")
  }
}
