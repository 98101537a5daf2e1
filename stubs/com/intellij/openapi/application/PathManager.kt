// Stand-in for the host platform: the configuration directory (set by the system property
// host.config.path, a temporary directory by default) and its options directory.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path

object PathManager {
  const val PROPERTY_CONFIG_PATH = "host.config.path"

  private val defaultConfigDir: Path by lazy { Files.createTempDirectory("config") }

  @JvmStatic fun getConfigDir(): Path = System.getProperty(PROPERTY_CONFIG_PATH)?.let { Path.of(it) } ?: defaultConfigDir

  @JvmStatic fun getOptionsDir(): Path = getConfigDir().resolve("options")

  @JvmStatic fun getLogDir(): Path = getConfigDir().resolve("log")
}
