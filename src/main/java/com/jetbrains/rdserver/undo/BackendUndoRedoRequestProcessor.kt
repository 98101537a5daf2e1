package com.jetbrains.rdserver.undo

import com.jetbrains.rd.ide.model.RdUndoRedoRequest

/** Runs a client's undo/redo requests on the backend's undo manager. */
class BackendUndoRedoRequestProcessor : BackendAbstractUndoRequestProcessor<RdUndoRedoRequest>()
