// Stand-in for the protocol models: the model of one project on a client's protocol, which the
// other project-level models extend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible

class ProjectModel(val projectId: String) : RdExtensible() {
  /** The host tells the client that the project is closing, before it is saved. */
  val closingProjectBeforeSave = com.jetbrains.rd.util.reactive.Signal<Unit>()
}
