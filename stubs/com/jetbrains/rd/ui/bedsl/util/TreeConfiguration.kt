// Stand-in for the protocol library's control builders: the columns and settings of a table.
package com.jetbrains.rd.ui.bedsl.util

import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeUnitSize

class ColumnDefinition(val header: String, val size: BeUnitSize, val alignment: BeAlignment)

class TreeSettings(val showRoot: Boolean, val showHeaders: Boolean, val emptyOverride: String? = null)

class TreeConfiguration(val columns: List<ColumnDefinition>, val settings: TreeSettings) {
  companion object {
    fun columnDefinitions(columns: List<ColumnDefinition>, settings: TreeSettings) = TreeConfiguration(columns, settings)
  }
}
