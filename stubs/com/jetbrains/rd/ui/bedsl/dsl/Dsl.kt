// Stand-in for the protocol library's control DSL: labels and the initialisation of a control
// from another one.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel

fun label(text: String, multiline: Boolean = false): BeLabel = BeLabel(text, multiline)

/** Gives this control [controlId] and the enabled, visible and tooltip values of [from]. */
fun <T : BeControl> T.beInit(from: BeControl, controlId: String): T = apply {
  this.controlId.set(controlId)
  enabled.set(from.enabled.value)
  visible.set(from.visible.value)
  tooltip.set(from.tooltip.value)
}
