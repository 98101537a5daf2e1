package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

/**
 * Builds the timestamps of an action from the host's data context or from the client's model.
 */
interface BackendActionTimestampProvider {
  companion object {
    val EP = ExtensionPointName<BackendActionTimestampProvider>("com.intellij.rdserver.actionTimestampProvider")
  }

  fun createSet(dataContext: DataContext): ActionTimestampSet

  fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet
}
