// Stand-in for the host platform: a transport to the client, queueing the system frames it
// receives until they are taken.
package com.intellij.platform.split.connection.protocol.transport.creator

import com.intellij.platform.split.connection.protocol.channel.frame.SystemFrame
import kotlinx.coroutines.channels.Channel

class Transport {
  private val systemFrames = Channel<SystemFrame>(Channel.UNLIMITED)

  /** Called as a system frame arrives from the other side. */
  fun received(frame: SystemFrame) { systemFrames.trySend(frame) }

  suspend fun receiveSingleSystemFrame(): SystemFrame = systemFrames.receive()
}

class TransportInfo(val transport: Transport)
