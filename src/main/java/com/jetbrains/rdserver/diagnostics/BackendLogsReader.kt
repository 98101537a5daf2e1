package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import java.io.RandomAccessFile
import java.nio.file.Files

/** The end of a log. */
class LogsPart(val readText: String)

/** Reads the backend's log file (backend.log in the log directory). */
object BackendLogsReader {
  /** The last [maxBytes] of the log (all of a shorter one); empty when there is no log yet. */
  fun readLogsFromTheEnd(maxBytes: Int = 100_000): LogsPart {
    val file = PathManager.getLogDir().resolve("backend.log")
    if (!Files.isRegularFile(file)) return LogsPart("")
    RandomAccessFile(file.toFile(), "r").use { raf ->
      val start = maxOf(0L, raf.length() - maxBytes)
      val bytes = ByteArray((raf.length() - start).toInt())
      raf.seek(start)
      raf.readFully(bytes)
      return LogsPart(String(bytes, Charsets.UTF_8))
    }
  }
}
