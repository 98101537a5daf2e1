// Stand-in for the host platform: a run tab's layout holding its own content manager and panel.
package com.intellij.execution.ui.layout.impl

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

open class RunnerLayoutUiImpl : RunnerLayoutUi {
  override val component: JComponent = JPanel()
  override val contentManager = ContentManager()
  val layout = RunnerLayout()
  val contentUI = RunnerContentUi()

  companion object {
    /** The kind of a content in a run tab (its id in the layout). */
    @JvmField val CONTENT_TYPE = com.intellij.openapi.util.Key<String>("ContentType")
  }
}

/** Where contents go by default: a tab index, place and minimized state per content id, a name and icon per tab. */
class RunnerLayout {
  private class ContentDefaults(val tabIndex: Int, val place: com.intellij.execution.ui.layout.PlaceInGrid, val minimized: Boolean)
  private val contentDefaults = HashMap<String, ContentDefaults>()
  private val tabDefaults = HashMap<Int, Pair<String?, javax.swing.Icon?>>()

  fun setDefault(contentId: String, tabIndex: Int, place: com.intellij.execution.ui.layout.PlaceInGrid, minimized: Boolean) {
    contentDefaults[contentId] = ContentDefaults(tabIndex, place, minimized)
  }

  fun setDefaultTab(index: Int, displayName: String?, icon: javax.swing.Icon?) { tabDefaults[index] = displayName to icon }

  fun getDefaultTabIndex(contentId: String): Int = contentDefaults[contentId]?.tabIndex ?: -1
  fun getDefaultPlaceInGrid(contentId: String): com.intellij.execution.ui.layout.PlaceInGrid? = contentDefaults[contentId]?.place
  fun getDefaultIsMinimized(contentId: String): Boolean = contentDefaults[contentId]?.minimized ?: false
  fun getDefaultDisplayName(index: Int): String? = tabDefaults[index]?.first
  fun getDefaultIcon(index: Int): javax.swing.Icon? = tabDefaults[index]?.second
}

class RunnerContentUi {
  var isMoveToGridActionEnabled = false
}
