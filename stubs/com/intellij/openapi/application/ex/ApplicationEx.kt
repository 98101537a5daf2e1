// Stand-in for the host platform: the application's restart.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.Application

interface ApplicationEx : Application {
  val isRestartCapable: Boolean
  fun restart(exitConfirmed: Boolean)
}
