/*
 * A suspend function object that passes each given port to PortForwardingPersistentManager's
 * removeReversePort.
 */
package com.jetbrains.rdserver.portForwarding.persist

class RemovePortsAction : suspend (data: ReverseForwardedPortInfo) -> Unit {

    override suspend fun invoke(port: ReverseForwardedPortInfo) {
        PortForwardingPersistentManager.instance.removeReversePort(port)
    }
}
