package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.ClassExtension
import com.jetbrains.rd.ide.model.RdAccumulatedChanges
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.requestsModel
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.RequestsEngine
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.undo.BackendUndoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Sends batches of changes to the client of one app session over its protocol, and runs the
 * client's requests in the order they come, each under the client's id with the processor
 * registered for its type; the filled change scope goes back under the request's name.
 */
class BackendRequestsEngine(private val session: ClientAppSession, scope: CoroutineScope) : RequestsEngine() {
  private val requests = Channel<RdRequest>(Channel.UNLIMITED)

  init {
    session.protocol.requestsModel.request.advise(session.createLifetime()) { requests.trySend(it) }
    scope.launch(session.clientId.asContextElement()) {
      for (request in requests) runCatching { execute(request) }.onFailure { LOG.error("Request ${request.name} failed", it) }
    }
  }

  override fun send(name: String, scope: ChangeScope) {
    session.protocol.requestsModel.accumulated.fire(RdAccumulatedChanges(name, scope.changes.toList(), scope.features.toList()))
  }

  private suspend fun execute(request: RdRequest) {
    val processor = BackendRdRequestProcessor.EP.forClass(request.request.javaClass) ?: error("No processor for ${request.request.javaClass}")
    // The application's undo manager and those of the client's projects hear that a client's request runs.
    val undoManagers = (session.projectSessions.map { it.project } + null).map { BackendUndoManager.getInstance(it) }
    val changeScope = ChangeScope()
    undoManagers.forEach { it.frontendRequestExecutionStarted() }
    try {
      processor.execute(RequestExecutionContext(session), changeScope, request.request)
    }
    finally {
      undoManagers.forEach { it.frontendRequestExecutionFinished() }
    }
    send(request.name, changeScope)
  }

  private companion object {
    val LOG = logger<BackendRequestsEngine>()
  }
}

val ClientAppSession.engine: BackendRequestsEngine
  get() = getService(BackendRequestsEngine::class.java) ?: error("No requests engine for $this")

/** Where a client's request runs. */
class RequestExecutionContext(val appSession: ClientAppSession)

/** Runs one kind of client request, pushing its results into the change scope. */
interface BackendRdRequestProcessor<R : Any> {
  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: R)

  companion object {
    /** The processors by the class of request they run (the forClass attribute). */
    val EP = ClassExtension<BackendRdRequestProcessor<Any>>("com.intellij.rdserver.requestProcessor")
  }
}
