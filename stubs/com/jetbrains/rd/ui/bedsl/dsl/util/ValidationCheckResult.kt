// Stand-in for the protocol library's control builders: a validator's verdict, and margins.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val description: String? = null, val details: String? = null, val baseState: ValidationStates)

data class BeMargins(val left: Int, val top: Int, val right: Int, val bottom: Int)

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargins(left, top, right, bottom)
}
