/*
 * Suspending helper that reads one system frame from a transport.
 */
package com.jetbrains.rdserver.startup

import com.intellij.platform.split.connection.protocol.channel.frame.SystemFrame
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo

/**
 * Delegates to the wrapped transport and returns the received frame as is.
 */
internal suspend fun receiveTransportIndexFrame(transportInfo: TransportInfo): SystemFrame =
  transportInfo.transport.receiveSingleSystemFrame()
