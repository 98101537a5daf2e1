package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** Reads and writes the -Xmx line of the backend's VM options file (backend.vmoptions in the config directory), in megabytes. */
object BackendOptionsManipulator {
  private val xmx = Regex("^-Xmx(\\d+)([kKmMgG]?)$")

  private val file: Path get() = PathManager.getConfigDir().resolve("backend.vmoptions")

  private fun lines(): List<String> = if (Files.isRegularFile(file)) Files.readAllLines(file) else emptyList()

  /** The -Xmx value of the file, else the heap limit the backend runs with. */
  fun readCurrentXmxValue(): Int {
    val match = lines().firstNotNullOfOrNull { xmx.matchEntire(it.trim()) } ?: return (Runtime.getRuntime().maxMemory() shr 20).toInt()
    val value = match.groupValues[1].toLong()
    return when (match.groupValues[2].lowercase()) {
      "k" -> value shr 10
      "g" -> value shl 10
      "m" -> value
      else -> value shr 20
    }.toInt()
  }

  /** Replaces the -Xmx line (or adds one); the new value takes effect after a restart. */
  fun setXmxValue(megabytes: Int) {
    val others = lines().filter { xmx.matchEntire(it.trim()) == null }
    Files.createDirectories(file.parent)
    Files.write(file, others + "-Xmx${megabytes}m")
  }
}
