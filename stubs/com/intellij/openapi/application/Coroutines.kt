// Stand-in for the host platform: the EDT coroutine dispatcher (the AWT event dispatch thread)
// and read actions, which here simply run the computation.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString() = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

suspend fun <T> readAction(action: () -> T): T = action()

fun ModalityState.asContextElement(): CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
