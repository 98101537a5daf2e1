// Stand-in for the protocol models: settings the host tells the client (language and region).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property

class SettingsModel {
  val language = Property<String?>(null)
  val region = Property<String?>(null)
}

fun IProtocol.getSettingsModel() = getOrCreateExtension(SettingsModel::class) { SettingsModel() }
