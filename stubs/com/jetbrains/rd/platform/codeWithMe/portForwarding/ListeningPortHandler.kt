// Stand-in for the host platform's port forwarding: what a process watcher tells of the ports a
// process starts listening on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

fun interface ListeningPortHandler {
  fun portListeningStarted(port: Int)
}
