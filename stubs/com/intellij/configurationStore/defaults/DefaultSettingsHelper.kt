// Stand-in for the host platform: restoring default settings, which the host does on its next
// start; here the request is only recorded.
package com.intellij.configurationStore.defaults

object DefaultSettingsHelper {
  @Volatile var restoreRequested: Boolean = false
    private set

  @JvmStatic fun initiateRestoringDefaultSettings() { restoreRequested = true }
}
