package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.documentsModel
import com.jetbrains.rdserver.core.protocol
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A document shared with one client: its id and its model on the client's protocol.
 */
class DocumentSynchronizer(val documentId: RdDocumentId, val document: Document, val modelDocument: RdDocumentModel)

/**
 * The documents shared with the client of one app session.
 */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val counter = AtomicInteger()
  private val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()
  private val key = Key.create<DocumentSynchronizer>("BackendDocumentHost.synchronizer.${session.clientId.value}")

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost =
      session.getService(BackendDocumentHost::class.java) ?: error("No BackendDocumentHost for $session")
  }

  /** Shares [document] with the client, once; its model is published on the client's protocol. */
  @Synchronized
  fun bindDocument(document: Document): DocumentSynchronizer {
    document.getUserData(key)?.let { return it }
    val synchronizer = DocumentSynchronizer(RdDocumentId(counter.incrementAndGet()), document, RdDocumentModel())
    document.putUserData(key, synchronizer)
    synchronizers[synchronizer.documentId] = synchronizer
    session.protocol.documentsModel.documents[synchronizer.documentId] = synchronizer.modelDocument
    return synchronizer
  }

  fun tryGetSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = synchronizers[documentId]

  fun getDocument(documentId: RdDocumentId): Document =
    tryGetSynchronizer(documentId)?.document ?: throw IllegalArgumentException("Unknown document $documentId")
}
