/*
 * Supplies the fixed list of settings file names that file-based sync handles, by joining two
 * private name lists into one.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.ide.settings.fileBasedSync.FileBasedSettingsSyncListProvider

private val BACKEND_ONLY_SETTINGS = listOf(
  "ml.inline.completion.xml",
  "emmet.xml",
  "grazie_global.xml",
  "docker-registry.xml",
  "uml.xml",
  "mcpServer.xml",
  "xpath.xml",
  "github.xml",
  "gitlab.xml",
  "hg.xml",
  "webServers.xml",
  "sshConfigs.xml",
)

private val OTHERWISE_NOT_SYNCED_SETTINGS = listOf(
  "ui-datetime.xml",
  "postfixTemplates.xml",
  "templates.xml",
  "filetypes.xml",
  "intentionSettings.xml",
  "vcs.xml",
  "kotlin_debug.xml",
  "ds-tables-settings-state.xml",
  "databaseSettings.xml",
  "diff.xml"
)

/**
 * Names the settings files that file-based sync carries beside the ones synced otherwise.
 */
internal class DefaultFileBasedSettingsSyncListProvider : FileBasedSettingsSyncListProvider {
  // The result is the backend-only names followed by the other names, in declaration order, 22 in
  // all; the two lists share no name, so it has no duplicates.
  override fun getSettingsFileList(): List<String> = BACKEND_ONLY_SETTINGS + OTHERWISE_NOT_SYNCED_SETTINGS
}
