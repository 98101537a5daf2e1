// Stand-in for the host platform: names backups of the configuration directory beside it.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path

object ConfigBackup {
  /** The first of "<config>-backup", "<config>-backup-2", ... that does not exist yet. */
  @JvmStatic fun getNextBackupPath(configDir: Path): Path {
    val base = configDir.fileName.toString() + "-backup"
    return generateSequence(1) { it + 1 }.map { configDir.resolveSibling(if (it == 1) base else "$base-$it") }.first { !Files.exists(it) }
  }
}
