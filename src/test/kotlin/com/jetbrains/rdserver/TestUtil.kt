package com.jetbrains.rdserver

import example.Booted
import example.boot
import java.nio.file.Files

/** Boots the host with the plug-in on a fresh project directory, as the example does. */
fun bootHost(): Booted = boot(Files.createTempDirectory("project").toString())

/** Waits until [condition] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
    Thread.sleep(10)
  }
}
