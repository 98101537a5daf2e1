// Stand-in for the host platform: settings pages (configurables), the host's list of them and the
// error a page reports on apply.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  /** A page with sub-pages. */
  interface Composite {
    val configurables: Array<Configurable>
  }

  /** Lets the settings show a progress while a page is busy. */
  interface TopComponentController {
    fun showProgress(start: Boolean)
  }

  /** A page that puts its own component at the top of the settings. */
  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }

  companion object {
    @JvmField val APPLICATION_CONFIGURABLE = ExtensionPointName<Configurable>("com.intellij.applicationConfigurable")
    @JvmField val PROJECT_CONFIGURABLE = ExtensionPointName<ProjectConfigurableFactory>("com.intellij.projectConfigurable")
  }
}

/** Makes a project's settings page. */
fun interface ProjectConfigurableFactory {
  fun create(project: Project): Configurable
}

interface SearchableConfigurable : Configurable {
  val id: String
}

/** The settings pages of the host (the application's, then the project's), as a group. */
interface ConfigurableGroup : Configurable.Composite

open class ConfigurationException(message: String?, val title: String = "Cannot Save Settings") : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message ?: "")
}
