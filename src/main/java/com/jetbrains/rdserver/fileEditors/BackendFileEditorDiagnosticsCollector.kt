/*
 * Project service that records the backend editor composites still open, for diagnostics. A
 * listener forwards each new-composite event to pushNewComposite, which stores the composite's
 * file-name label, its creation stack trace and its composite id. It drops that entry when the
 * composite's lifetime ends. getOpenedComposites returns a copy of the current entries.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class BackendFileEditorDiagnosticsCollector {
  companion object {
    /**
     * Throws rather than returning null if the service is not registered.
     */
    fun getInstance(project: Project): BackendFileEditorDiagnosticsCollector {
      return project.getService(BackendFileEditorDiagnosticsCollector::class.java)
             ?: throw serviceNotFoundError(project, BackendFileEditorDiagnosticsCollector::class.java)
    }
  }

  private class MyListener : GuestFileEditorManagerListener {
    override fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, creationStackTrace: String?) {
      getInstance(project).pushNewComposite(composite, creationStackTrace)
    }
  }

  private val openedComposites: MutableSet<OpenedCompositeInformation> = mutableSetOf()
  private fun pushNewComposite(composite: BackendEditorComposite, creationStackTrace: String?) {
    val openedCompositeInformation = OpenedCompositeInformation(
      getName(composite),
      creationStackTrace ?: "unknown",
      composite.compositeId
    )
    openedComposites.add(openedCompositeInformation)
    // Removes the same object that was added, so the set keeps only composites whose lifetime has
    // not ended.
    composite.createLifetime().onTermination { openedComposites.remove(openedCompositeInformation) }
  }

  fun getOpenedComposites(): List<OpenedCompositeInformation> {
    return openedComposites.toList()
  }

  private fun getName(editorComposite: EditorComposite): String {
    return "EditorComposite(file=${editorComposite.file.name})"
  }
}
