package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.undo.RdAbstractUndoManager
import com.jetbrains.rd.platform.codeWithMe.undo.undoCorruptionItem
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.RequestExecutionContext
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.ApiStatus

/**
 * Extension of [com.intellij.openapi.command.undo.UndoManager]
 * to perform undo/redo actions on behalf of the frontend.
 * A backend initiates undo/redo itself as usual
 * and additionally compares its undo/redo stack sizes with data from the frontend.
 *
 * if a stack size mismatch occurs,
 * an undo corruption item is pushed to the frontend
 * and the corruption is reported on the backend.
 */
@ApiStatus.Experimental
class BackendUndoManager(componentManager: ComponentManager?) : RdAbstractUndoManager(componentManager) {

  private constructor() : this(null as ComponentManager?)

  private constructor(project: Project) : this(project as ComponentManager)

  private val modelSupport = BackendCmdModelSupport()

  private val isFrontendUndoRequestProcessing = AtomicBoolean()
  private val isFrontendRequestExecuting = AtomicBoolean()

  companion object {
    private val LOG = logger<BackendUndoManager>()

    fun getInstance(project: Project?): BackendUndoManager {
      // This throws ClassCastException if the registered undo manager is not a BackendUndoManager.
      return (if (project == null) UndoManagerImpl.getGlobalInstance() else UndoManager.getInstance(project)) as BackendUndoManager
    }
  }

  /**
   * a service method to notify [BackendUndoManager] that a frontend request execution is started
   */
  internal fun frontendRequestExecutionStarted() {
    isFrontendRequestExecuting.set(true)
  }

  /**
   * a service method to notify [BackendUndoManager] that a request execution is finished
   */
  internal fun frontendRequestExecutionFinished() {
    isFrontendRequestExecuting.set(false)
  }

  internal fun handleFrontendRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    // The session stays bound for the whole request, including getDocRefs and the stack-size
    // pushes.
    modelSupport.withClientAppSession(context.appSession) {
      when (request) {
        is RdUndoRedoRequest -> handleUndoRedoRequest(context, changeScope, request)
      }
    }
  }

  private fun handleUndoRedoRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdUndoRedoRequest) {
    var errorMessage: String? = null
    val isUndo = request.isUndo
    val fileEditor = getFileEditor(context, request)
    // Only documents whose file ids the frontend listed are compared or reported.
    val docRefs = modelSupport.getDocRefs(fileEditor)
      .filter { (fileId, _) -> fileId in request.fileIds }

    // update front sizes with last processing results
    fun pushStackSizeItem(fileId: RdFileId?, docRef: DocumentReference?) {
      val undoSize = getStackSize(docRef, true)
      val redoSize = getStackSize(docRef, false)
      val sizeItem = if (sameStackSizes(fileId, request, undoSize, redoSize)) {
        RdStackSizeItem(fileId, undoSize, redoSize)
      }
      else {
        val error = "stack size for $fileId not match"
        // Mismatches accumulate, one per line, and are reported once at the end.
        errorMessage = if (errorMessage == null) error else "$errorMessage\n$error"
        undoCorruptionItem(fileId)
      }
      changeScope.pushChange(sizeItem)
    }

    // tries to undo/redo
    if (!isUndoRedoAvailableUnsafe(fileEditor, isUndo)) {
      // undo/redo not available on backend
      for ((fileId, _) in docRefs) {
        changeScope.pushChange(undoCorruptionItem(fileId))
      }
      errorMessage = "undo/redo not available"
    }
    else {
      // undo/redo available on backend
      isFrontendUndoRequestProcessing.set(true)
      // The flag is reset in finally, so a throwing undoOrRedo does not leave it set.
      try {
        undoOrRedo(fileEditor, isUndo)
      }
      finally {
        isFrontendUndoRequestProcessing.set(false)
      }
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.warn(dumpState(fileEditor, "debug handleUndoRedoRequest"))
      }

      // update front sizes with last processing results
      pushStackSizeItem(null, null)
      for ((fileId, docRef) in docRefs) {
        pushStackSizeItem(fileId, docRef)
      }
    }

    errorMessage?.let {
      // Reporting happens only after all items are pushed, so the frontend still receives the
      // corruption items.
      reportUndoCorruption(fileEditor, it)
    }
  }

  private fun reportUndoCorruption(fileEditor: FileEditor?, errorMessage: String) {
    // fail to process frontend undo/redo request
    // possible reason is frontend stack is out of sync with backend
    LOG.error("undo/redo stacks are out of sync\n$errorMessage\n" + dumpState(fileEditor, "backend corruption"))
  }

  private fun getFileEditor(context: RequestExecutionContext, request: RdUndoRedoRequest): FileEditor? {
    return request.fileEditorId?.let { id ->
      val projectSession = context.appSession.projectSessions
        .firstOrNull { it.project == project }
      // A given editor id with no matching project session or editor throws
      // IllegalArgumentException.
      requireNotNull(projectSession) { "no project session found" }
      BackendFileEditorHost.getInstance(projectSession).getEditor(id).also {
        requireNotNull(it) { "no fileEditor found" }
      }
    }
  }

  private fun sameStackSizes(
    fileId: RdFileId?,
    frontendRequest: RdUndoRedoRequest,
    backendUndoStackSize: Int,
    backendRedoStackSize: Int
  ): Boolean {
    // files unknown to the frontend request are not compared
    val index = getIndex(fileId, frontendRequest)
    // Files absent from the request count as matching.
    if (index == -1) return true
    // The size arrays need fileIds.size + 1 entries, because file entries are shifted by one.
    return backendUndoStackSize == frontendRequest.undoStackSizes[index].toInt() && backendRedoStackSize == frontendRequest.redoStackSizes[index].toInt()
  }

  private fun getIndex(fileId: RdFileId?, request: RdUndoRedoRequest): Int {
    // A null file id maps to 0 and file entries are shifted by one. For example, with fileIds [a,
    // b], a gives 1, b gives 2 and an unknown id gives -1.
    return if (fileId == null) 0 else request.fileIds.indexOfFirst { it == fileId }.let {
      if (it == -1) return -1
      it + 1
    }
  }
}
