package com.jetbrains.rdserver.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * An editor shown on one client: its text control id and the client's app session.
 */
class EditorSynchronizer(val textControlId: TextControlId, val appSession: ClientAppSession)

/**
 * The editors of the client of one app session, each a text control of its document's model.
 */
class BackendEditorHost(private val session: ClientAppSession) {
  private val counter = AtomicInteger()
  private val editors = ConcurrentHashMap<TextControlId, Editor>()

  companion object {
    private val SYNCHRONIZER_KEY = Key.create<EditorSynchronizer>("BackendEditorHost.synchronizer")

    fun getInstance(session: ClientAppSession): BackendEditorHost =
      session.getService(BackendEditorHost::class.java) ?: error("No BackendEditorHost for $session")

    /** Null for an editor that no client shows. */
    fun getSynchronizer(editor: Editor): EditorSynchronizer? = editor.getUserData(SYNCHRONIZER_KEY)
  }

  /**
   * Shows [editor] on the client as a text control of its document and gives its id; an editor
   * already bound keeps its id. Releasing the editor removes the text control.
   */
  @Synchronized
  fun bindEditor(editor: Editor): TextControlId {
    getSynchronizer(editor)?.let { return it.textControlId }
    val documentSynchronizer = BackendDocumentHost.getInstance(session).bindDocument(editor.document)
    val id = TextControlId(documentSynchronizer.documentId, counter.incrementAndGet())
    editors[id] = editor
    editor.putUserData(SYNCHRONIZER_KEY, EditorSynchronizer(id, session))
    documentSynchronizer.modelDocument.textControls[id] = TextControlModel()
    (editor as? Disposable)?.let {
      Disposer.register(it) {
        documentSynchronizer.modelDocument.textControls.remove(id)
        editors.remove(id)
      }
    }
    return id
  }

  /** The editor this client's host bound under [id], or null. */
  fun tryGetOwnRemoteEditor(id: TextControlId): Editor? = editors[id]
}

fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getSynchronizer(this)?.textControlId
