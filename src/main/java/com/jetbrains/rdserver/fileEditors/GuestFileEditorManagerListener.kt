package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Hears of each editor composite created for a client, on the project's message bus.
 */
internal interface GuestFileEditorManagerListener {
  companion object {
    @JvmField
    @Topic.ProjectLevel
    val TOPIC: Topic<GuestFileEditorManagerListener> = Topic(GuestFileEditorManagerListener::class.java)
  }

  /** [creationStackTrace] is null unless debug logging is on. */
  fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, creationStackTrace: String?)
}
