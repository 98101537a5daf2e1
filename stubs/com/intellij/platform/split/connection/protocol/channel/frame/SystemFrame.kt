// Stand-in for the host platform: a system frame of the split-mode transport, as its bytes.
package com.intellij.platform.split.connection.protocol.channel.frame

class SystemFrame(val payload: ByteArray)
