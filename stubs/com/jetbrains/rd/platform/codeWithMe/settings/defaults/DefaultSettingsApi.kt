// Stand-in for the protocol models: the remote API a client calls to back up and restore the
// host's default settings.
package com.jetbrains.rd.platform.codeWithMe.settings.defaults

import fleet.rpc.RemoteApi

interface DefaultSettingsApi : RemoteApi<Unit> {
  suspend fun getNextBackupPath(): String
  suspend fun initiateRestoringDefaultSettingsAndRestart()
}
