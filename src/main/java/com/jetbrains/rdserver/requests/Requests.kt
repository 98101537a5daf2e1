package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdAccumulatedChanges
import com.jetbrains.rd.ide.model.requestsModel
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.RequestsEngine
import com.jetbrains.rdserver.core.protocol

/**
 * Sends batches of changes to the client of one app session over its protocol.
 */
class BackendRequestsEngine(private val session: ClientAppSession) : RequestsEngine() {
  override fun send(name: String, scope: ChangeScope) {
    session.protocol.requestsModel.accumulated.fire(RdAccumulatedChanges(name, scope.changes.toList(), scope.features.toList()))
  }
}

val ClientAppSession.engine: BackendRequestsEngine
  get() = getService(BackendRequestsEngine::class.java) ?: error("No requests engine for $this")

/** Where a client's request runs. */
class RequestExecutionContext(val appSession: ClientAppSession)

/** Runs one kind of client request, pushing its results into the change scope. */
interface BackendRdRequestProcessor<R : Any> {
  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: R)
}
