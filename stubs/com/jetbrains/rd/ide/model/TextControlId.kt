// Stand-in for the protocol models: the id under which a client knows an editor of a document.
package com.jetbrains.rd.ide.model

data class TextControlId(val documentId: RdDocumentId, val id: String)
