package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

internal class FileBasedSettingsSyncRemoteSessionListener : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Registration happens only for the controller session and only with the registry flag on. The
    // flag is read again each time a session initializes, and the listener goes with the session.
    if (session.isController && Registry.`is`("rdct.settings.enable.file.based.sync")) {
      application
        .stateStore
        .storageManager
        .addOperationListener(FileBasedSettingsSyncOperationListener(), lifetime.createNestedDisposable())
    }
  }
}
