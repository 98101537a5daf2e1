// Stand-in for the host platform: the settings dialog as its pages see it through the data
// context, and the making of a page's component.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import javax.swing.JComponent
import javax.swing.JPanel

abstract class Settings(val groups: List<ConfigurableGroup>) {
  abstract fun find(id: String): Configurable?
  abstract fun select(configurable: Configurable?)

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("options.editor")
  }
}

object ConfigurableCardPanel {
  /** The page's component, or an empty panel for a page without one. */
  @JvmStatic fun createConfigurableComponent(configurable: Configurable): JComponent = configurable.createComponent() ?: JPanel()
}
