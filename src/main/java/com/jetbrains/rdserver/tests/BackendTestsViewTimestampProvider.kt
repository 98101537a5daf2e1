/*
 * Builds action timestamp sets for the tests view. A set built from a data context is always
 * empty. A set built from a model wraps the first TestSelectionModel's execution id and selected
 * location in a single TestsViewTimestamp.
 */
package com.jetbrains.rdserver.tests

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.codeWithMe.model.TestSelectionModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider

class BackendTestsViewTimestampProvider : BackendActionTimestampProvider {

  override fun createSet(dataContext: DataContext): ActionTimestampSet = ActionTimestampSet.EMPTY

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    // Other models in the set are ignored, and with no TestSelectionModel the empty set is
    // returned.
    val model = setModel.models.firstOrNull { it is TestSelectionModel } as? TestSelectionModel ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(arrayOf<ActionTimestamp>(
      TestsViewTimestamp(model.executionId, model.selectedLocation)
    ))
  }
}
