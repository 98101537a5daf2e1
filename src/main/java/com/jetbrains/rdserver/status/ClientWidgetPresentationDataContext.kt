/*
 * Binds widget presentation data to one client project session: the project is the session's, and
 * the current file editor follows that client's selected editor.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class ClientWidgetPresentationDataContext(val session: ClientProjectSession, val parentScope: CoroutineScope) :
  WidgetPresentationDataContext {
  /**
   * Created on first access, then shared eagerly in parentScope and starting as null; a null
   * selection also maps to null.
   */
  override val currentFileEditor: StateFlow<FileEditor?> by lazy {
    GuestFileEditorManager.getInstance(session).selectedEditorWithProviderFlow
      .map { it?.fileEditor }
      .stateIn(parentScope, SharingStarted.Eagerly, null)
  }

  override val project: Project
    get() = session.project
}
