// Stand-in for the host platform: logging over java.util.logging; like a host's log, each line
// is also appended to backend.log in the log directory.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.log(Level.FINEST, message)
  fun trace(t: Throwable) = delegate.log(Level.FINEST, t.message, t)
  fun debug(message: String, t: Throwable? = null) = delegate.log(Level.FINE, message, t)
  fun debug(t: Throwable) = delegate.log(Level.FINE, t.message, t)
  fun info(message: String, t: Throwable? = null) = delegate.log(Level.INFO, message, t)
  fun info(t: Throwable) = delegate.log(Level.INFO, t.message, t)
  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)
  fun error(message: String, vararg details: String) = delegate.log(Level.SEVERE, message + details.joinToString(prefix = " ", separator = " "))
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
  fun assertTrue(value: Boolean, message: Any? = null): Boolean {
    if (!value) error("Assertion failed: ${message ?: ""}")
    return value
  }

  private object BackendLog : Handler() {
    @Synchronized override fun publish(record: LogRecord) {
      val line = "${Instant.ofEpochMilli(record.millis)} ${record.level} - ${record.loggerName} - ${record.message}\n" + (record.thrown?.stackTraceToString() ?: "")
      Files.writeString(Files.createDirectories(PathManager.getLogDir()).resolve("backend.log"), line, CREATE, APPEND)
    }
    override fun flush() {}
    override fun close() {}
  }

  companion object {
    init { java.util.logging.Logger.getLogger("").addHandler(BackendLog) }

    @JvmStatic fun getInstance(name: String): Logger = Logger(java.util.logging.Logger.getLogger(name))
    @JvmStatic fun getInstance(cls: Class<*>): Logger = getInstance(cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/**
 * Names the logger after the receiver's runtime class, so a subclass instance gets its subclass's
 * logger; the platform's reified inline version uses the receiver's static type.
 */
fun Any.thisLogger(): Logger = Logger.getInstance(this::class.java)

inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }

fun Logger.traceThrowable(t: () -> Throwable) { if (isTraceEnabled) trace(t()) }

/**
 * Logs every failure as an error and gives null, cancellation exceptions included; the platform's
 * version rethrows cancellation exceptions instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

fun rethrowControlFlowException(e: Throwable) {
  if (e is kotlinx.coroutines.CancellationException) throw e
}
