// Stand-in for the host platform: file editors, the providers that create them for a file (from
// the fileEditorProvider extension point), an editor paired with its provider, and a project's
// file editor manager (under a client's id, that client's own).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile?
  val filesToRefresh: List<VirtualFile> get() = listOfNotNull(file)
}

interface FileEditorProvider {
  val editorTypeId: String
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor

  companion object {
    @JvmField val EP_FILE_EDITOR_PROVIDER = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}

interface FileEditorNavigatable

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

abstract class FileEditorManager {
  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>
  abstract fun closeFile(file: VirtualFile)

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)!!
  }
}
