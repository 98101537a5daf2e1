/*
 * Defines a backend contract that resolves one completion item, named by request and item ids in a
 * project's editor, into documentation targets.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface BackendCompletionDocumentationService {
  /**
   * Returns a list, so a single completion item may map to several documentation targets or to
   * none.
   */
  fun targets(project: Project, editor: Editor, completionRequestId: String, completionItemId: String): List<DocumentationTarget>
}
