/*
 * Registers DefaultSettingsApiImpl as the backend implementation of the DefaultSettingsApi remote
 * interface, creating it through the lambda the sink receives.
 */
package com.jetbrains.rdserver.settings.defaults

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi
import fleet.rpc.remoteApiDescriptor

class DefaultSettingsApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<DefaultSettingsApi>()) {
      DefaultSettingsApiImpl()
    }
  }
}
