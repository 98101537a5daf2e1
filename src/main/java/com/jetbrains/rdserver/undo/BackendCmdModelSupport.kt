/*
 * Maps file editors and files to and from their frontend model ids for undo, resolving them
 * against one client app session. Conversions must run inside withClientAppSession, which sets
 * that session for the duration of the block only.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.undo.RdCmdModelSupport
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.fromModel

class BackendCmdModelSupport : RdCmdModelSupport("::") {
  private var session: ClientAppSession? = null

  fun <T> withClientAppSession(session: ClientAppSession, block: BackendCmdModelSupport.() -> T): T {
    this.session = session
    return try {
      block()
    } finally {
      // Cleared even if the block throws, so later calls outside the wrapper fail instead of using
      // a stale session.
      this.session = null
    }
  }

  override fun RdFileEditorId.fromModel(): FileEditor? {
    // Checks project sessions in order and returns the first editor found, or null when none has
    // it.
    return session().projectSessions.firstNotNullOfOrNull {
      BackendFileEditorHost.getInstance(it).getEditor(this)
    }
  }

  override fun FileEditor.toModel(): RdFileEditorId? {
    return BackendFileEditorHost.getFileEditorId(this@toModel)
  }

  override fun RdFileId.fromModel(): VirtualFile? {
    return fromModel(session())
  }

  override fun VirtualFile.toModel(): RdFileId? {
    return bind(session())
  }

  private fun session(): ClientAppSession {
    return checkNotNull(session) { "session is not initialized, use `withClientAppSession`" }
  }
}
