package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * A remote client's own file editor manager in a project: the files the host opens for the client,
 * one composite each, and the client's selected editor.
 */
class GuestFileEditorManager(private val session: ClientProjectSession, private val scope: CoroutineScope) : FileEditorManager() {
  private val composites = LinkedHashMap<VirtualFile, BackendEditorComposite>()
  private val selected = MutableStateFlow<FileEditorWithProvider?>(null)

  /** The client's selected editor with its provider; null when none is open. */
  val selectedEditorWithProviderFlow: StateFlow<FileEditorWithProvider?> = selected.asStateFlow()

  companion object {
    private val LOG = logger<GuestFileEditorManager>()

    fun getInstance(session: ClientProjectSession): GuestFileEditorManager =
      session.getService(FileEditorManager::class.java) as? GuestFileEditorManager ?: error("No GuestFileEditorManager for $session")
  }

  /**
   * Opens [file] for the client with the editors of each provider that accepts it, and selects its
   * first editor; a file already open is only selected.
   */
  internal suspend fun openFile(file: VirtualFile): BackendEditorComposite {
    val project = session.project
    val composite = synchronized(composites) { composites[file] } ?: run {
      val editors = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList
        .filter { it.accept(project, file) }
        .map { FileEditorWithProvider(it.createEditor(project, file), it) }
      val created = BackendEditorComposite(file, flowOf(EditorCompositeModel(editors)), project, scope, session)
      Disposer.register(session, created)
      synchronized(composites) { composites[file] = created }
      val creationStackTrace = if (LOG.isDebugEnabled) Throwable().stackTraceToString() else null
      project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC).onNewCompositeCreated(project, created, creationStackTrace)
      created.open()
      created
    }
    selected.value = composite.fileEditorAndProviderList.firstOrNull()
    return composite
  }

  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> =
    runBlocking { openFile(file) }.fileEditorAndProviderList.map { it.fileEditor }.toTypedArray()

  /** Closes [file]'s composite; the selection moves to the last file still open, or to none. */
  override fun closeFile(file: VirtualFile) {
    val next = synchronized(composites) {
      val composite = composites.remove(file) ?: return
      Disposer.dispose(composite)
      composites.values.lastOrNull()
    }
    selected.value = next?.fileEditorAndProviderList?.firstOrNull()
  }
}
