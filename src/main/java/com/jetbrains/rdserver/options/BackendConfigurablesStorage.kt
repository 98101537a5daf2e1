package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The id a settings page is known by on the client. */
val Configurable.configurableId: String get() = (this as? SearchableConfigurable)?.id ?: javaClass.name

/**
 * The host's settings pages for the project (none of a project when it is null): the
 * application's and the project's top pages, and every sub-page, by id. A page with sub-pages is
 * also a group.
 */
class BackendConfigurablesStorage(project: Project?) {
  val topConfigurables: List<Configurable> = Configurable.APPLICATION_CONFIGURABLE.extensionList +
                                             (project?.let { p -> Configurable.PROJECT_CONFIGURABLE.extensionList.map { it.create(p) } } ?: emptyList())

  private val configurables = LinkedHashMap<String, Configurable>()
  val configurablesInfos = ArrayList<ConfigurableInfo>()
  val groupInfos = ArrayList<ConfigurableGroupInfo>()

  init {
    topConfigurables.forEach { add(it, null) }
  }

  private fun add(configurable: Configurable, parentId: String?) {
    val id = configurable.configurableId
    configurables[id] = configurable
    configurablesInfos.add(ConfigurableInfo(id, configurable.displayName, parentId))
    if (configurable is Configurable.Composite) {
      groupInfos.add(ConfigurableGroupInfo(id, configurable.displayName, configurable.configurables.map { it.configurableId }))
      configurable.configurables.forEach { add(it, id) }
    }
  }

  fun getConfigurable(id: String): Configurable? = configurables[id]
}
