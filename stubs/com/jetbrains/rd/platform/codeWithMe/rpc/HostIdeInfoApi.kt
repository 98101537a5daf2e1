// Stand-in for the protocol models: the remote API through which a client learns about the host.
package com.jetbrains.rd.platform.codeWithMe.rpc

import fleet.rpc.RemoteApi

interface HostIdeInfoApi : RemoteApi<Unit>
