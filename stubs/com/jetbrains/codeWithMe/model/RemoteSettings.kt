// Stand-in for the protocol models: remote settings sessions (one per project key) with their
// pages, which the client opens, applies, resets and asks about.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RemoteSettingsSessionKey(val projectId: String?)

data class ConfigurableInfo(val id: String, val displayName: String, val parentId: String?)

data class ConfigurableGroupInfo(val id: String, val displayName: String, val configurableIds: List<String>)

abstract class ConfigurableComponentContent

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

class TopComponentControllerModel {
  val progress = Property(false)
}

class TopComponentModel {
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
  val topComponent = Property<BeControl?>(null)
}

class ConfigurableModel {
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val isModified = Property(false)
  val contentComponent = Property<ConfigurableComponent?>(null)
  val topComponentModel = Property<TopComponentModel?>(null)
}

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
  val canBeDisposed = Property(false)
  val plannedToDispose = Property(false)
  /** The client's settings search text. */
  val searchFilter = Property<String?>(null)
  /** Pages the host asks the client to open. */
  val selectConfigurable = Signal<String>()
}

class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

/**
 * Created once per protocol and reused. Unlike the rd framework, it is not bound to the protocol,
 * so changes to sessions stay local.
 */
val IProtocol.remoteSettingsModel: RemoteSettingsModel get() = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }
