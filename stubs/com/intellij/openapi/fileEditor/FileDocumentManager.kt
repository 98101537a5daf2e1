// Stand-in for the host platform: one document per file, holding the file's text, and the file of
// a document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

class FileDocumentManager {
  private val documentKey = Key.create<Document>("FileDocumentManager.document")
  private val fileKey = Key.create<VirtualFile>("FileDocumentManager.file")

  @Synchronized
  fun getDocument(file: VirtualFile): Document = file.getUserData(documentKey) ?: DocumentImpl((file as? LightVirtualFile)?.content?.toString() ?: "").also {
    it.putUserData(fileKey, file)
    file.putUserData(documentKey, it)
  }

  fun getFile(document: Document): VirtualFile? = document.getUserData(fileKey)

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
