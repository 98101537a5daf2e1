// Stand-in for the host platform: what a status bar widget's presentation is shown for: a project
// and its selected file editor (none unless the context follows one).
package com.intellij.openapi.wm

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface WidgetPresentationDataContext {
  val project: Project
  val currentFileEditor: StateFlow<FileEditor?> get() = MutableStateFlow(null)
}
