// Stand-in for the host platform: status bar presentations that show a text, and one host widget
// whose text is the name of the file selected in its context.
package com.intellij.openapi.wm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

interface TextWidgetPresentation : WidgetPresentation {
  fun text(): Flow<String?>
}

class SelectedFileWidgetFactory : StatusBarWidgetFactory, WidgetPresentationFactory {
  override fun getId() = "SelectedFile"
  override fun getDisplayName() = "Selected file"
  override fun createPresentation(context: WidgetPresentationDataContext, scope: CoroutineScope) = object : TextWidgetPresentation {
    override fun text() = context.currentFileEditor.map { it?.file?.name }
  }
}
