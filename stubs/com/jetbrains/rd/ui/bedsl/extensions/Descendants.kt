// Stand-in for the protocol library's control helpers: the controls inside a control.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeMargin

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): List<T> {
  val children = when (this) {
    is BeGrid -> items.value
    is BeMargin -> listOf(content)
    else -> emptyList()
  }
  return children.flatMap { listOfNotNull(it.takeIf(type::isInstance)?.let(type::cast)) + it.descendantsOfType(type) }
}
