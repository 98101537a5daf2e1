// Stand-in for the protocol models: undo/redo requests from the client with its stack sizes
// (entry 0 for the editor, then one per listed file), and the items sent back.
package com.jetbrains.rd.ide.model

data class RdProjectId(val value: String)

abstract class RdAbstractUndoRequest {
  abstract val undoProjectId: RdProjectId?
}

data class RdUndoRedoRequest(
  val isUndo: Boolean,
  val fileEditorId: RdFileEditorId?,
  val fileIds: List<RdFileId>,
  val undoStackSizes: List<Int>,
  val redoStackSizes: List<Int>,
  override val undoProjectId: RdProjectId?,
) : RdAbstractUndoRequest()

abstract class RdUndoChangeItem

data class RdStackSizeItem(val fileId: RdFileId?, val undoStackSize: Int, val redoStackSize: Int) : RdUndoChangeItem()

data class RdUndoCorruptionItem(val fileId: RdFileId?) : RdUndoChangeItem()
