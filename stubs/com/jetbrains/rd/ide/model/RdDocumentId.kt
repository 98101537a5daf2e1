// Stand-in for the protocol models: the id under which a client knows a DocumentId.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val id: Int)
