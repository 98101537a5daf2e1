// Stand-in for the protocol models: controls whose input is validated, links, table columns, and
// backend actions shown by the client.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty

enum class ValidationStates { validationPassed, validationError }

data class BeValidationResult(val state: ValidationStates, val description: String?)

abstract class BeControlWithValidation : BeControl() {
  val validationResult = OptProperty<BeValidationResult>()
}

class BeLink(val text: String, val url: String) : BeControl()

enum class BeAlignment { Left, Right, Stretch }

data class BeUnitSize(val sizingType: BeSizingType)

/** A backend action as the client's frontend shows it, with the actions of a group. */
class BackendActionModel(val id: String, val text: String?, val children: List<BackendActionModel>)

class BeBackendIdeAction(val frontendMetadata: BackendActionModel?, val targetName: String) : BeControl()
