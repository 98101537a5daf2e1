/*
 * Mirrors the IDE status bar's visible progresses into each remote client's protocol model as
 * background tasks. For every non-local project session, projectSessionInitialized collects the
 * status bar's visibleProcessFlow on the EDT within a scope tied to the session lifetime and gives
 * each progress a new id. handleNewProgress then publishes a BackgroundTaskModel under that id,
 * feeds sampled progress state into it, and forwards cancellation from the client to the progress
 * canceler. The task entry is removed once state collection ends or its scope is cancelled.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.openapi.wm.impl.status.VisibleProgress
import com.intellij.platform.util.coroutines.childScope
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.backgroundTasksModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.sample

private val logger = logger<BackendProgressManagerListener>()

internal class BackendProgressManagerListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    if (session.isLocal) return

    // The scope ends with the session lifetime, and the client id context element makes every
    // coroutine launched from it run as that client.
    val sessionScope = lifetime.coroutineScope.childScope("Progress transferring for ${session.clientId}", session.clientId.asContextElement())

    sessionScope.launch(Dispatchers.EDT) {
      val statusBar = WindowManager.getInstance().getStatusBar(session.project)
      if (statusBar is IdeStatusBarImpl) {
        // Ids start at 1 because of incrementAndGet and stay unique within the session, since they
        // key the protocol's tasks map.
        val id = AtomicInteger()

        if (logger.isTraceEnabled) {
          logger.trace("Collecting progresses for ${session.clientId}...")
        }

        statusBar.visibleProcessFlow.collect { progress ->
          // Progresses are not transferred here while the "rhizome.progress" registry key is on
          if (Registry.`is`("rhizome.progress")) return@collect
          // The registry key is read per progress, so switching it only affects progresses emitted
          // afterwards.
          handleNewProgress(session, sessionScope, progress, id.incrementAndGet())
        }
      }
      else {
        logger.warn("Progress tracking not enabled for status bar:" + statusBar)
      }
    }
  }

  private fun handleNewProgress(
    session: ClientProjectSession,
    sessionScope: CoroutineScope,
    progress: VisibleProgress,
    progressId: Int,
  ) {
    // Controller sessions receive every progress; other sessions receive only their own, unowned
    // (null) or local ones.
    if (!session.isController) {
      val progressClientId = progress.clientId

      // Skip progresses that belong to another non-local client
      if (progressClientId != null && progressClientId != session.clientId && !progressClientId.isLocal) {
        if (logger.isTraceEnabled) {
          logger.trace("Progress $progress belongs to an alien client $progressClientId, but our is ${session.clientId}")
        }
        return
      }
    }

    // Each progress gets its own child scope, so cancelling the session scope stops all transfers
    // at once.
    val progressScope = sessionScope.childScope("Transferring $progress")

    if (logger.isTraceEnabled) {
      logger.trace("Launching coroutine for $progress")
    }

    progressScope.launch(Dispatchers.EDT) {
      val lt = LifetimeDefinition()
      // The task is offered as cancellable only when the progress has a canceler.
      val taskModel = BackgroundTaskModel(null, progress.title, progress.canceler != null)

      // The subscription is bound to lt, which the finally block terminates, so it does not
      // outlive the task.
      taskModel.isCancelled.advise(lt) { value ->
        if (value) {
          if (logger.isTraceEnabled) {
            logger.trace("$progress cancelled from client")
          }
          progress.canceler?.invoke()
        }
      }

      if (logger.isTraceEnabled) {
        logger.trace("Pushing $taskModel into protocol")
      }

      session.protocolModel.backgroundTasksModel.tasks[progressId] = taskModel

      try {
        if (logger.isTraceEnabled) {
          logger.trace("Collecting progress state for $progress...")
        }
        // Sampling emits at most the latest state per 100 ms, so rapid intermediate updates are
        // dropped.
        progress.state.sample(100.toDuration(DurationUnit.MILLISECONDS)).collect { state ->
          if (logger.isTraceEnabled) {
            logger.trace("Got a new state $state for $progress")
          }

          val fraction = state.fraction
          // A fraction of null or, say, -1.0 shows an indeterminate bar at 0.0, while 0.4 shows a
          // determinate bar at 0.4.
          if (fraction == null || fraction < 0) {
            taskModel.isIndeterminate.set(true)
            taskModel.progress.set(0.0)
          }
          else {
            taskModel.isIndeterminate.set(false)
            taskModel.progress.set(fraction)
          }

          taskModel.header.set(state.text)
          taskModel.description.set(state.details)
        }
      } finally {
        if (logger.isTraceEnabled) {
          logger.trace("Collecting progress state finished for $progress...")
        }
        // The finally block runs on normal completion and on cancellation, so the client's task is
        // removed in both cases.
        session.protocolModel.backgroundTasksModel.tasks.remove(progressId)
        lt.terminate()

        if (logger.isTraceEnabled) {
          logger.trace("Model for $progress removed")
        }
      }
    }
  }
}
