/*
 * Backend editor composite that binds its file to a remote file id and, if that gives an id,
 * registers a composite id with the session's BackendFileEditorHost. Construction resolves the id,
 * the host and the composite id in that order. Once the file is open, afterFileOpen passes the
 * composite and an editor model built from its editor and provider list to the host. It exposes no
 * focus component or tabs.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.ui.tabs.JBTabs
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import javax.swing.JComponent

internal class BackendEditorComposite(file: VirtualFile, model: Flow<EditorCompositeModel>, project: Project, coroutineScope: CoroutineScope, session: ClientProjectSession
) : EditorWithProviderComposite(file, model, project, coroutineScope) {
  /**
   * Null when binding yields no id, which leaves compositeId null too.
   */
  private val fileId: RdFileId? = bind(file, session.appSession, false)

  override fun getPreferredFocusedComponent(): JComponent? {
    return null
  }

  override fun getTabs(): JBTabs? {
    return null
  }

  override fun getFocusComponent(): JComponent? {
    return null
  }

  /**
   * Must stay above compositeId, whose initializer reads it; a missing service fails construction
   * with an error.
   */
  private val host: BackendFileEditorHost = session.getService(BackendFileEditorHost::class.java) ?: error("Can't find service for $session")
  val compositeId: RdFileEditorCompositeId? = fileId?.let { host.createCompositeId(it, this) }

  // Nothing is bound when the file has no id and therefore no composite id
  override suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {
    span("bind composite executing") {
      // fileId!! holds here because compositeId is only non-null when fileId is.
      compositeId?.let { id ->
        host.bindCompositeAsync(fileId,
                                this@BackendEditorComposite,
                                compositeId,
                                host.createEditorCompositeModel(fileId!!,
                                                                model.fileEditorAndProviderList,
                                                                id))
      }
    }
  }
}
