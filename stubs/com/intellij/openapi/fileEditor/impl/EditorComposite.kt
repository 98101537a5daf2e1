// Stand-in for the host platform: the editors opened for one file (an editor composite). Opening
// takes the first model from the model flow, keeps its editors and calls afterFileOpen;
// disposing the composite disposes its editors.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.JBTabs
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class EditorCompositeModel(val fileEditorAndProviderList: List<FileEditorWithProvider>)

abstract class EditorComposite(val file: VirtualFile, val project: Project, protected val coroutineScope: CoroutineScope) :
  UserDataHolderBase(), Disposable {
  var fileEditorAndProviderList: List<FileEditorWithProvider> = emptyList()
    protected set

  abstract fun getPreferredFocusedComponent(): JComponent?
  abstract fun getTabs(): JBTabs?
  abstract fun getFocusComponent(): JComponent?

  protected open suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {}

  override fun dispose() {
    fileEditorAndProviderList.forEach { Disposer.dispose(it.fileEditor) }
  }
}

abstract class EditorWithProviderComposite(file: VirtualFile, private val model: Flow<EditorCompositeModel>, project: Project, coroutineScope: CoroutineScope) :
  EditorComposite(file, project, coroutineScope) {
  /** Called by the file editor manager once the composite is created. */
  suspend fun open() {
    val first = model.first()
    fileEditorAndProviderList = first.fileEditorAndProviderList
    afterFileOpen(coroutineScope, first)
  }
}
