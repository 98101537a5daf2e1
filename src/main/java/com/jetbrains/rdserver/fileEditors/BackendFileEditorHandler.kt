/*
 * Extension point, registered under EP_NAME, through which plugins report, for each file and
 * editor provider, whether they are available, and can optionally supply a navigatable that
 * follows a given editor.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface BackendFileEditorHandler {

  fun isAvailable(project: Project, file: VirtualFile, provider: FileEditorProvider): Boolean

  /**
   * Returns null by default, meaning no follow navigation.
   */
  fun createFollowNavigatable(project: Project, editor: FileEditor): FileEditorNavigatable? = null

  companion object {
    val EP_NAME: ExtensionPointName<BackendFileEditorHandler> =
      ExtensionPointName.create<BackendFileEditorHandler>("com.intellij.cwm.backendFileEditorHandler")
  }
}
