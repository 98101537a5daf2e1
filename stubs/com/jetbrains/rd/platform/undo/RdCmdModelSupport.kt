// Stand-in for the host platform: converts editors and files to their protocol ids and back for
// undo; the documents of an editor are those of the files it refreshes.
package com.jetbrains.rd.platform.undo

import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId

abstract class RdCmdModelSupport(val separator: String) {
  abstract fun RdFileEditorId.fromModel(): FileEditor?
  abstract fun FileEditor.toModel(): RdFileEditorId?
  abstract fun RdFileId.fromModel(): VirtualFile?
  abstract fun VirtualFile.toModel(): RdFileId?

  /** The file ids and documents of [editor]'s files that have an id; none without an editor. */
  fun getDocRefs(editor: FileEditor?): List<Pair<RdFileId, DocumentReference>> =
    editor?.filesToRefresh.orEmpty().mapNotNull { file -> file.toModel()?.let { it to DocumentReference(file) } }
}
