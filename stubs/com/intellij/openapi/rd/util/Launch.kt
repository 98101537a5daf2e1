// Stand-in for the host platform: coroutines of a lifetime started on the event thread (launchOnUi
// is always queued, never run in place, so a service may start one from its constructor) or in
// the background.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchOnUiAnyModality(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.EDT, block = action)

fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job {
  val job = coroutineScope.launch(Dispatchers.EDT, CoroutineStart.LAZY, block = action)
  EventQueue.invokeLater { job.start() }
  return job
}

fun Lifetime.launchLongBackground(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.IO, block = action)
