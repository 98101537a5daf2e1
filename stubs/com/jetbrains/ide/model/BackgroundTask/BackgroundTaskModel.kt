// Stand-in for the protocol models: background tasks shown by the client.
package com.jetbrains.ide.model.BackgroundTask

import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

class BackgroundTaskModel(val icon: Any?, val title: String, val cancellable: Boolean) {
  val isCancelled = Property(false)
  val isIndeterminate = Property(false)
  val progress = Property(0.0)
  val header = Property<String?>(null)
  val description = Property<String?>(null)
}

class BackgroundTasksModel {
  val tasks = ViewableMap<Int, BackgroundTaskModel>()
}

/**
 * Cached per project model but, unlike rd, never bound to a protocol.
 */
val ProjectModel.backgroundTasksModel: BackgroundTasksModel get() = getOrCreateExtension(BackgroundTasksModel::class) { BackgroundTasksModel() }
