// Stand-in for the host platform: the places of a run tab's grid.
package com.intellij.execution.ui.layout

enum class PlaceInGrid { left, center, right, bottom }
