package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.bootHost
import kotlinx.coroutines.runBlocking

/** A booted host whose client opens files through its file editor manager, one text editor each. */
open class ClientFiles {
  class TextEditor(override val file: VirtualFile) : UserDataHolderBase(), FileEditor {
    override fun dispose() {}
  }

  val booted = bootHost()
  val projectSession = ClientSessionsManager.getProjectSession(booted.project, booted.session.clientId)!!
  val manager = GuestFileEditorManager.getInstance(projectSession)

  init {
    val provider = object : FileEditorProvider {
      override val editorTypeId = "text"
      override fun accept(project: Project, file: VirtualFile) = true
      override fun createEditor(project: Project, file: VirtualFile) = TextEditor(file)
    }
    FileEditorProvider.EP_FILE_EDITOR_PROVIDER.point.registerExtension(provider, Disposer.newDisposable().also { booted.sessionLifetime.onTermination(it) })
  }

  internal fun open(file: VirtualFile) = runBlocking { manager.openFile(file) }

  internal fun editorOf(composite: BackendEditorComposite) = composite.fileEditorAndProviderList.single().fileEditor
}
