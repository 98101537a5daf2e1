package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SpotlightPainter
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import javax.swing.JComponent

/** The storage's top pages as one group. */
fun configurableGroup(storage: BackendConfigurablesStorage): ConfigurableGroup = object : ConfigurableGroup {
  override val configurables: Array<Configurable> = storage.topConfigurables.toTypedArray()
}

private fun find(configurables: Array<Configurable>, id: String): Configurable? = configurables.firstNotNullOfOrNull {
  if (it.configurableId == id) it else (it as? Configurable.Composite)?.let { composite -> find(composite.configurables, id) }
}

/** The settings that the pages of a remote session see: finding a page, and selecting one, which the client opens. */
fun mySettingsFor(
  settingsSession: RemoteSettingsSession,
  host: BackendRemoteSettingsHost,
  probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  groups: List<ConfigurableGroup>,
): Settings = object : Settings(groups) {
  override fun find(id: String): Configurable? = groups.firstNotNullOfOrNull { find(it.configurables, id) }

  override fun select(configurable: Configurable?) {
    if (configurable != null) settingsSession.selectConfigurable.fire(configurable.configurableId)
  }
}

/** The controller a top component provider gets: its progress goes to the client's model. */
fun topComponentController(model: TopComponentControllerModel, lifetime: Lifetime, host: BackendRemoteSettingsHost): Configurable.TopComponentController =
  object : Configurable.TopComponentController {
    override fun showProgress(start: Boolean) = model.progress.set(start)
  }

fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider

/** Highlights on the pages shown to the client the options that match the client's settings search. */
class BackendSpotlightsManager(
  private val project: Project?,
  private val groups: List<ConfigurableGroup>,
  private val settingsSession: RemoteSettingsSession,
  private val lifetime: Lifetime,
  private val coroutineScope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    val painter = SpotlightPainter(component)
    settingsSession.searchFilter.advise(lifetime) { filter -> UIUtil.invokeLaterIfNeeded { painter.update(filter) } }
  }
}
