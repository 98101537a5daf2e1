// Stand-in for the protocol models: ids of files, editor composites and file editors for a
// client, the composites of a project and the diagnostics entry of an opened composite.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

data class RdFileId(val id: Int)

data class RdFileEditorCompositeId(val id: Int)

data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val editorTypeId: String)

data class RdEditorCompositeModel(val fileId: RdFileId, val compositeId: RdFileEditorCompositeId, val editors: List<RdFileEditorId>)

class FileEditorsModel {
  val composites = ViewableMap<RdFileEditorCompositeId, RdEditorCompositeModel>()
}

val ProjectModel.fileEditorsModel: FileEditorsModel get() = getOrCreateExtension(FileEditorsModel::class) { FileEditorsModel() }

data class OpenedCompositeInformation(val name: String, val creationStackTrace: String, val compositeId: RdFileEditorCompositeId?)
