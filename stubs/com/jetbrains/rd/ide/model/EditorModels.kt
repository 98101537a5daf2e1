// Stand-in for the protocol models: a client's documents and their text controls (editors), each
// with its lookup model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdDocumentId(val id: Int)

data class TextControlId(val documentId: RdDocumentId, val id: Int)

class TextControlLookupModel {
  val customLookup = Property<CustomLookupModel?>(null)
}

class TextControlModel {
  val lookupModel = TextControlLookupModel()
}

@JvmName("lookupModelOf")
fun TextControlModel.getLookupModel(): TextControlLookupModel = lookupModel

class RdDocumentModel {
  val textControls = ViewableMap<TextControlId, TextControlModel>()
}

class DocumentsModel {
  val documents = ViewableMap<RdDocumentId, RdDocumentModel>()
}

val IProtocol.documentsModel: DocumentsModel get() = getOrCreateExtension(DocumentsModel::class) { DocumentsModel() }
