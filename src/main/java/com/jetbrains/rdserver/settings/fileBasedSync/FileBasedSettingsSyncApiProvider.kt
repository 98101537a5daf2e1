/*
 * Registers the settings-sync remote API with the RPC backend, binding its descriptor to a factory
 * that builds the API implementation.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import fleet.rpc.remoteApiDescriptor

internal class FileBasedSettingsSyncApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<FileBasedSettingsSyncApi>()) {
      FileBasedSettingsSyncApiImpl()
    }
  }
}
