// Stand-in for the host platform: starts a coroutine on the event dispatch thread that is
// cancelled when the lifetime ends. It is always queued, never run in place, even when called on
// that thread (so a service may start one from its constructor).
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job {
  val job = coroutineScope.launch(Dispatchers.EDT, CoroutineStart.LAZY, block = action)
  EventQueue.invokeLater { job.start() }
  return job
}
