// Stand-in for the protocol models: the host's modality as the client shows it (null when none).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

data class HostModality(val message: String)

class HostModalityStateModel {
  val hostUnderModality = Property<HostModality?>(null)
}

fun ProjectModel.getHostModalityStateModel(): HostModalityStateModel = getOrCreateExtension(HostModalityStateModel::class) { HostModalityStateModel() }
