// Stand-in for the host platform: the extension point naming the settings files that file-based
// settings sync carries.
package com.intellij.ide.settings.fileBasedSync

import com.intellij.openapi.extensions.ExtensionPointName

interface FileBasedSettingsSyncListProvider {
  /** Settings file names relative to the options directory. */
  fun getSettingsFileList(): List<String>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<FileBasedSettingsSyncListProvider>("com.intellij.fileBasedSettingsSyncListProvider")
  }
}
