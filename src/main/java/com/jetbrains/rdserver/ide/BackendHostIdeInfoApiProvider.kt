/*
 * Registers the HostIdeInfoApi remote API, whose factory lambda builds a BackendHostIdeInfoApi
 * instance each time it is invoked.
 */
package com.jetbrains.rdserver.ide

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi
import fleet.rpc.remoteApiDescriptor

internal class BackendHostIdeInfoApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<HostIdeInfoApi>()) {
      BackendHostIdeInfoApi()
    }
  }
}
