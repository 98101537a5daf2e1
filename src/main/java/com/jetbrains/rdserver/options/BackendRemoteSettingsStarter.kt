package com.jetbrains.rdserver.options

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

/** Starts the remote settings of each remote client: one for the application and one per project session. */
class BackendRemoteSettingsStarter : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    if (session.isRemote) BackendRemoteSettingsHost(lifetime, null, session).bind()
  }

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    if (session.isRemote) BackendRemoteSettingsHost(lifetime, session.project, session.appSession).bind()
  }
}
