/*
 * Hands each undo request from the frontend to the backend undo manager, which processes it within
 * the given change scope.
 */
package com.jetbrains.rdserver.undo

import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

/*
 * BackendAbstractUndoRequestProcessor is a requests processor mixin for inheritors of [RdAbstractUndoRequest]
 */
abstract class BackendAbstractUndoRequestProcessor<R : RdAbstractUndoRequest> : BackendRdRequestProcessor<R> {
  override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: R) {
    // A missing project id leaves project null, so the application-wide undo manager handles the
    // request.
    val project = request.undoProjectId?.toProject()
    val undoManager = BackendUndoManager.getInstance(project)
    undoManager.handleFrontendRequest(context, changeScope, request)
  }
}
