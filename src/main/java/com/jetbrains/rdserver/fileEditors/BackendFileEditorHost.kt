package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorWithProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The editor composites and file editors of one client project session, under the ids the client
 * knows them by.
 */
class BackendFileEditorHost(private val session: ClientProjectSession) {
  private val counter = AtomicInteger()
  private val editors = ConcurrentHashMap<RdFileEditorId, FileEditor>()

  companion object {
    private val COMPOSITE_ID_KEY = Key.create<RdFileEditorCompositeId>("BackendFileEditorHost.compositeId")
    private val FILE_EDITOR_ID_KEY = Key.create<RdFileEditorId>("BackendFileEditorHost.fileEditorId")

    fun getInstance(session: ClientProjectSession): BackendFileEditorHost =
      session.getService(BackendFileEditorHost::class.java) ?: error("No BackendFileEditorHost for $session")

    /** Null for an editor that is in no bound composite. */
    fun getFileEditorId(editor: FileEditor): RdFileEditorId? = editor.getUserData(FILE_EDITOR_ID_KEY)
  }

  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  /** A new id for [composite] of the file [fileId]; a composite keeps the id it was given. */
  @Synchronized
  fun createCompositeId(fileId: RdFileId, composite: EditorComposite): RdFileEditorCompositeId =
    composite.getUserData(COMPOSITE_ID_KEY) ?: RdFileEditorCompositeId(counter.incrementAndGet()).also { composite.putUserData(COMPOSITE_ID_KEY, it) }

  fun createEditorCompositeModel(fileId: RdFileId, editors: List<FileEditorWithProvider>, compositeId: RdFileEditorCompositeId): RdEditorCompositeModel =
    RdEditorCompositeModel(fileId, compositeId, editors.map { RdFileEditorId(compositeId, it.provider.editorTypeId) })

  /**
   * Binds the composite's editors under their ids, with each text editor's editor shown on the
   * client until it is released, and publishes its model in the project's model, until the
   * composite is disposed.
   */
  fun bindCompositeAsync(fileId: RdFileId?, composite: EditorComposite, compositeId: RdFileEditorCompositeId, model: RdEditorCompositeModel) {
    val ids = model.editors.zip(composite.fileEditorAndProviderList) { id, editor ->
      editors[id] = editor.fileEditor
      editor.fileEditor.putUserData(FILE_EDITOR_ID_KEY, id)
      (editor.fileEditor as? TextEditor)?.let { BackendEditorHost.getInstance(session.appSession).bindEditor(it.editor) }
      id
    }
    val composites = session.protocolModel.fileEditorsModel.composites
    composites[compositeId] = model
    Disposer.register(composite) {
      ids.forEach { editors.remove(it) }
      composites.remove(compositeId)
    }
  }
}
