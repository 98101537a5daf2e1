// Stand-in for the host platform: the layout of a run's tab: a component over a content manager.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import javax.swing.JComponent

interface RunnerLayoutUi {
  val component: JComponent
  val contentManager: ContentManager
  val contents: Array<Content> get() = contentManager.contents
  fun addListener(listener: ContentManagerListener, parent: Disposable) = contentManager.addContentManagerListener(listener, parent)
}
